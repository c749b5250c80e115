/*
 * Acts as a lazily created singleton front end that turns app-level calls into request maps and
 * hands them to a shared command handler for download, or forwards stream operations to a session
 * service fetched from the service registry. init must run first: it starts the app wrapper,
 * registers services, creates the handler and dispatcher kept in fields, and reads the CDN option,
 * and later instance methods dereference those fields. Request-building methods fill a ParamMap
 * with keys such as cmd, localurl, remoteurl and no-range, submit it, and return the same map as
 * an opaque token. Retry-aware calls take a previous token as context so the event id is reused
 * and core.retrycnt and core.start are carried forward by updateRetry, with a delay when the
 * previous attempt began under 900 ms earlier.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Has no public constructor; callers obtain the single instance through getInstance and must call
 * init once before any instance method that touches downloader or loader.
 */
public final class CoreManager
{
    /**
     * Shared instance, created on the first call to getInstance and never replaced afterwards.
     */
    private static CoreManager single = null; 

    /**
     * Guards init so that calls after the first complete setup return at once without rebuilding
     * services.
     */
    private boolean initialized = false;
    /**
     * Starts true but init overwrites it from the Use-Cdn profile option; requestChannel uses it
     * to choose between the CDN channel base and the server's api/file/ path.
     */
    private boolean useCdn = true;
    /**
     * Handler that the request-building methods submit to; it is null until init runs, so such
     * calls made before init throw NullPointerException unless the method catches it.
     */
    private CommandHandler downloader = null;
    /**
     * Stream dispatcher built in init and installed as the session listener by openStream and
     * restartStream.
     */
    private MessageDispatcher loader = null;

    /**
     * synchronized so two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized CoreManager getInstance() 
    {
        if (single == null) 
        {
            single = new CoreManager();            
        }
        return single;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private CoreManager()
    {
    }

    /**
     * Order matters: the app wrapper is started before the registry is queried, and the handler is
     * registered under PingIntf so reportError can later fetch it as an EventReporter. The flag is
     * set only at the very end, so an exception partway through leaves initialized false and a
     * later call runs the whole setup again.
     */
    public final void init(ConnectionListener downloader_listener,
                          StateCallback stream_listener,
                          RequestListener loader_listener,
                          ConnectionListener thumb_listener,
                          MIDlet midlet)
    {
        if (initialized) return;

        MidletApp app = new MidletApp();
        app.startApp(midlet);

        ServiceRegistry registry = ServiceRegistry.getInstance();

        ListenerAdapter thumb_fetcher =
            new ListenerAdapter(null);

        registry.register("UiIntf.class.getName()",
                          thumb_fetcher,
                          null);

        // One handler object receives both the download listener and the loader listener.
        downloader = new CommandHandler(downloader_listener, loader_listener);        
 
        registry.register("PingIntf",
                          downloader, null);

        loader = new MessageDispatcher(stream_listener);
        
        ProfileInfo profile = (ProfileInfo)
            registry.getService("PropertiesIntf");        

        // Any value other than exactly "true", including a missing option, turns CDN use off.
        useCdn = "true".equals(profile.getOption("Use-Cdn"));
 
        initialized = true;
    }

    /**
     * Forwards straight to the handler, so init must already have run.
     */
    public final void setBillingListener(ResponseDispatcher billing_listener)
    {
        downloader.setBillingListener(billing_listener);
    }

    /**
     * Static and self-contained; any exception, including a missing StreamAppIntf service, is
     * swallowed so the caller never sees a failure.
     */
    public static void resumeStream()
    {
        try {
            ServiceRegistry registry = ServiceRegistry.getInstance();
            SessionInfo session =
                (SessionInfo) registry.getService("StreamAppIntf");
            session.clearStorage();
        } catch (Exception e) {}
    }

    /**
     * Builds and submits an appsync request that downloads into memory, then returns the map so
     * the caller can pass it back as context on a retry. With a null context a fresh random event
     * id is made; with a previous map its event id is reused, its retry count goes up by one and,
     * if it started under 900 ms ago, the thread first sleeps 500 ms per earlier retry. Example: a
     * context with core.retrycnt 2 started 300 ms ago sleeps 1000 ms, then submits with
     * core.retrycnt 3.
     */
    public final Object appSync(Object context)
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        
        ProfileInfo profile = (ProfileInfo)
            registry.getService("PropertiesIntf");

        // Only the exact string "true" selects the package-specific source.
        boolean chocolate = "true".equals(profile.getOption("Minezo-Chocolate"));

        registry = ServiceRegistry.getInstance();
        Utils utils_intf = (Utils)
            registry.getService("UtilsIntf.class.getName()");
        
        ProfileInfo c_profile = (ProfileInfo)
            registry.getService("PropertiesIntf");         

        String eid = null;
        ParamMap request;
        // Cast before anything is built, so a context that is not a ParamMap throws
        // ClassCastException and nothing is submitted.
        ParamMap context_request = (ParamMap) context;
        
        request = new ParamMap();
        
        request.put("cmd", "appsync");
        request.put("localurl", "mem:///appsync");
        request.put("no-range", "true");

        // The "Minezo-Chocolate" option switches the source to the package-specific bootavps.xml.
        // Otherwise the configured UUID URL is asked for XML.
        if (chocolate)
        {
            request.put("remoteurl",
                        "http://boot.vendor.example/apac/" +
                        c_profile.getOption("Minezo-Package-Id")+ "/bootavps.xml");
        }
        else
        {
            request.put("remoteurl",
                        c_profile.getOption("Uuid-Url") + "?format=xml");
        }

        if (context == null)
        {        
            // create new event id
            eid = utils_intf.newRandomId();
        }
        else
        {
            // re-use existing event id
            eid = (String) context_request.get("event-id");
        }
        
        // The delay applies only to a retry that comes back quickly; a context without a start
        // time makes elapsedSince return the current clock value, which is far above 900, so no
        // sleep happens.
        if (context_request != null && elapsedSince(context_request) < 900L)
        {
            try {
                int r = getRetryCount(context_request);
                // An interruption or any other exception during the sleep is ignored and the
                // request is still sent.
                Thread.sleep(r * 500);
            } catch (Exception e) {}
        }

        // send event with event id
        request.put("event-id", eid);

        // set internal retry counters
        updateRetry(request, context_request);
        
        // Submitted after updateRetry so the handler sees the new retry count and start time on
        // the map.
        downloader.submitRequest(request);

        return request;        
    }

    /**
     * Works like appSync, but the target comes from persisted settings and a new event takes its
     * id from newUniqueId; unlike appSync, an interrupted sleep propagates as InterruptedException
     * and the request is not submitted.
     */
    public final Object appAuth(Object context) throws InterruptedException
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        Utils utils_intf = (Utils)
            registry.getService("UtilsIntf.class.getName()");
        
        PersistHash persist = (PersistHash)
            registry.getService("PersistHashIntf");

        String eid = null;
        ParamMap request;
        String baddress;
        ParamMap context_request = (ParamMap) context;
        
        request = new ParamMap();
        
        request.put("cmd", "appauth");
        request.put("localurl", "mem:///bootfile");
        request.put("no-range", "true");

        // Prefers the stored authserver address and falls back to firstcontact; the path
        // api/mobiapp/appauth is appended directly to whichever one is used.
        baddress = persist.get("authserver");
        if (baddress == null) baddress = persist.get("firstcontact");
            
        request.put("event-data-1-key", "newclient");
        // The empty-string prefix turns the stored value into text, so a missing entry is sent as
        // the word null.
        request.put("event-data-1-val", "" + persist.get("newclient"));

        StringBuffer paramz = new StringBuffer(baddress + "api/mobiapp/appauth");

        // Only an exact "true" for securejms adds the salt; the same random value goes on the
        // query string and is kept under salt in the request map.
        if ("true".equals(persist.get("securejms")))
        {
            String _safeValue = utils_intf.newRandomId();
            paramz.append("?sec=true&salt=" + _safeValue);

            request.put("salt", _safeValue);
        }

        request.put("remoteurl", paramz.toString());
        
        if (context == null)
        {        
            // create new event id
            eid = utils_intf.newUniqueId();
        } else {
            // re-use existing event id
            eid = (String) context_request.get("event-id");

            // context_request is non-null here because this branch runs only when context was
            // non-null.
            if (elapsedSince(context_request) < 900L)
            {
                Thread.sleep(getRetryCount(context_request) * 500);
            }
        }

        // send event with event id
        request.put("event-id", eid);

        // set internal retry counters
        updateRetry(request, context_request);
        
        downloader.submitRequest(request);

        return request;
    }

    /**
     * Fires an adreq download into memory from the stored publisher URL, the cpkey and the ad key,
     * then tells the ad scheduler to stop loading. Example: ad_key "12" yields a URL ending in
     * cpkey value, then /f12.xml. Any failure, including a call before init, is swallowed, and if
     * submitRequest throws the scheduler is left as it was.
     */
    public final void requestAdFile(String ad_key)
    {
        try {
            ServiceRegistry registry = ServiceRegistry.getInstance();

            PersistHash persist = (PersistHash)
                registry.getService("PersistHashIntf");
            
            ParamMap request;
            
            request = new ParamMap();
            
            request.put("cmd", "adreq");
            request.put("localurl", "mem:///adfile");
            request.put("no-range", "true");
                
            request.put("remoteurl", persist.get("ad.publishers.url") +
                        persist.get("cpkey") + "/f" + ad_key + ".xml");           

            downloader.submitRequest(request);

            AdScheduler.getInstance().disableLoading();
        } catch (Exception e) {}
    }

    /**
     * Does nothing unless adenabled is stored as exactly "true". Otherwise it builds a GET
     * netadreq URL carrying the app id, the platform, the slot, a fresh random message id, the
     * banner type, the stored country code and the screen size, adds opq only when adopq is
     * stored, submits it and pauses the ad scheduler.
     */
    public final void requestNetAd(String slot, String banner_type, String loc_code)
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        PersistHash persist = (PersistHash)
            registry.getService("PersistHashIntf");
        Utils utils = (Utils)
            registry.getService("UtilsIntf.class.getName()");

        if ("true".equals(persist.get("adenabled")))
        {
            ParamMap request = new ParamMap();
            request.put("cmd", "netadreq");
            request.put("localurl", "mem://adfile");
            request.put("no-range", "true");
            request.put("httpmethod", "GET");         

            StringBuffer paramz = new StringBuffer();
            // Defaults to the handler's server URL; a stored adserver value replaces it, and any
            // exception while reading it keeps the default.
            String baseurl = downloader.serverUrl;

            try {
                if (persist.get("adserver") != null)
                    baseurl = persist.get("adserver");
            } catch (Exception increpnotfound) {}

            paramz.append( baseurl + "api/ad/adreq?"+ "adappid=" +  persist.get("appid"));
            paramz.append("&os=j2me");
            paramz.append("&slot="+ slot);
            paramz.append("&msgid="+ utils.newRandomId());
            paramz.append("&type="+ banner_type);
            paramz.append("&loc="+persist.get("ccode"));
            paramz.append("&w="+ UIManager.getScreenWidth());
            paramz.append("&h="+ UIManager.getScreenHeight());

            String opq = persist.get("adopq");
            if (opq != null)
                paramz.append("&opq="+ opq);

            request.put("remoteurl", paramz.toString());
            
            downloader.submitRequest(request);
            
            AdScheduler.getInstance().pause();
        }
    }

    /**
     * Requests a channel page. A null cdnkey falls back to the stored default, and nocache picks a
     * memory target instead of an RMS one. With useCdn the base is the CDN channel URL for that
     * key and the id is sent as a key/value event pair; otherwise the base is the server's
     * api/file/ path and the id goes in event-data-1. An id ending in .xml is used as given,
     * otherwise /page1.xml is added: base B with id news gives Bnews/page1.xml.
     */
    public final Object requestChannel(String channel_id,
                                       Object context,
                                       boolean nocache,
                                       String cdnkey) throws InterruptedException
    {
        if (cdnkey == null) cdnkey = getDefaultCdnKey();

        String cid = channel_id;
        String eid = null;        
        ParamMap request;
        ParamMap context_request = (ParamMap) context;

        request = new ParamMap();

        request.put("cmd", "creq");
        request.put("cdnkey", cdnkey);
        // Stored as the text "true" or "false".
        request.put("x-no-cache", "" + nocache);

        if (nocache)
        {
            request.put("localurl", "mem://chan-" + cid);
        }
        else
        {
            request.put("localurl", "rms://chan-" + cid);
        }
                
        request.put("channelid", cid);
        request.put("no-range", "true");
        
        ServiceRegistry registry = ServiceRegistry.getInstance();
        StringBuffer paramz = new StringBuffer(
            downloader.serverUrl + "api/file/");

        if (useCdn)
        {
            paramz = new StringBuffer().append(
                getCdnUrl(0, cdnkey));
            
            request.put("event-data-1-key", "chanid");
            request.put("event-data-1-val", cid);
        }
        else
        {
            request.put("event-data-1", cid);
        }

        if (cid.endsWith(".xml"))
        {                
            request.put("remoteurl", paramz + cid);
        } else {
            request.put("remoteurl", paramz + cid + "/page1.xml");
        }
        
        if (context == null)
        {        
            // create new event id
            Utils utils_intf = (Utils)
                registry.getService("UtilsIntf.class.getName()");
            eid = utils_intf.newUniqueId();
        }
        else
        {
            // re-use existing event id
            eid = (String) context_request.get("event-id");
        }

        // send event with event id
        request.put("event-id", eid);

        // An interrupted sleep throws out of the method before updateRetry and submission, so
        // nothing is sent for that attempt.
        if (context_request != null && elapsedSince(context_request) < 900L)
        {
            Thread.sleep(getRetryCount(context_request) * 500);
        }

        updateRetry(request, context_request);
        
        downloader.submitRequest(request);
        
        return request;
    }

    /**
     * Installs the dispatcher as listener before queueing the clip, then passes disallow_resume
     * through unchanged.
     */
    public final void openStream(ClipData stream_context, int disallow_resume)
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        SessionInfo talker = (SessionInfo)
            registry.getService("StreamAppIntf");
        talker.setListener(loader);
    
        talker.enqueue(stream_context, disallow_resume);
    }

    /**
     * Delegates to startNextRequest on the session service and returns its map as is.
     */
    public static ParamMap currentStreamRequest()
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        SessionInfo talker = (SessionInfo)
            registry.getService("StreamAppIntf");
        return talker.startNextRequest();
    }

    public static void stopStream()
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        SessionInfo talker = (SessionInfo)
            registry.getService("StreamAppIntf");
        talker.clearRequests();
    }

    /**
     * A retry is allowed only when the session reports the request as recoverable and the retry
     * limit is not reached. Example: a recoverable request with core.retrycnt 3 returns true at
     * once, because fewer than 5 retries never count as exhausted.
     */
    public final boolean shouldRetry(Object request_token)
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        SessionInfo talker = (SessionInfo)
            registry.getService("StreamAppIntf");
            
        ParamMap request = (ParamMap) request_token;

        // Requests that failed with a codec, network, security or transfer error are never retried.
        if (!talker.isRecoverable(request)) return false;
        if (!isRetryExhausted(request)) return true;
        
        return false;
    }

    /**
     * Reads the value stored under exception in the token and casts it to Exception.
     */
    public static Exception getException(Object request_token)
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        registry.getService("StreamAppIntf");
            
        ParamMap request = (ParamMap) request_token;
        return (Exception) request.get("exception");
    }

    /**
     * Asks the session to build a replacement from the failed request, then carries the retry
     * count forward plus one and stamps a new start time, so a later shouldRetry on the returned
     * token sees the higher count. The listener is installed again first so the restarted stream
     * reports to the dispatcher.
     */
    public final Object restartStream(Object request_token)
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        SessionInfo talker = (SessionInfo)
            registry.getService("StreamAppIntf");
            
        talker.setListener(loader); 
            
        ParamMap request = (ParamMap) request_token;
        ParamMap new_request = talker.retry(request);
     
        updateRetry(new_request, request);

        return new_request;
    }

    public static void selectRmsStorage(int unused_param)
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        SessionInfo talker = (SessionInfo)
            registry.getService("StreamAppIntf");

        // selects saving the stream to the phone RMS
        talker.setStorageMode("rms");
    }

    /**
     * Maps the storage mode to a code: 1 for "file", and 2 for anything else, including "rms" as
     * set by selectRmsStorage.
     */
    public static int getStorageType()
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        SessionInfo talker =
            (SessionInfo) registry.getService("StreamAppIntf");
        return "file".equals(talker.getStorageMode()) ? 1 : 2;            
    }    

    /**
     * Returns the version string reported by the Utils service.
     */
    public static String getIid()
    {
       ServiceRegistry registry = ServiceRegistry.getInstance();
        Utils utils_intf = (Utils)
            registry.getService("UtilsIntf.class.getName()"); 
        return utils_intf.getVersion();
    }

    /**
     * Gathers device, stream, profile and stored location values into a new table. One try block
     * wraps every lookup, so the first failure stops filling and returns the entries added so far,
     * and the table itself is never null. Values are joined with "" because Hashtable rejects null
     * values; a missing entry therefore appears as the text null, and codec entries exist only
     * while a current stream item is present.
     */
    public static Hashtable getDeviceInfo()
    {
        Hashtable dinfo = new Hashtable();
        ServiceRegistry registry = ServiceRegistry.getInstance();
        
        try
        {        
        Utils utils = (Utils)
            registry.getService("UtilsIntf.class.getName()");

        dinfo.put("iid", utils.getVersion());
        dinfo.put("freemem", "" + utils.freeMemory());        

        SessionInfo talker = (SessionInfo)
            registry.getService("StreamAppIntf");
        
        StreamInfo current_stream = talker.getCurrentItem();
        
        if (current_stream != null)
        {
            dinfo.put("acodec", "" + current_stream.audio);        
            dinfo.put("vcodec", "" + current_stream.video);
        }

        ProfileInfo profile = (ProfileInfo)
            registry.getService("PropertiesIntf");

        String model = profile.getPlatform();

        dinfo.put("model", "" + model);
        dinfo.put("s40hi", "" + utils.isS40());
        dinfo.put("s60", "" + utils.isS60());

        dinfo.put("version", "" + profile.getAppVersion());
        
        String opt = profile.getOption("Minezo-AppStore-Id");
        // Empty and missing store ids both become unknown.
        if (opt != null && opt.length() > 0) 
        {
            dinfo.put("appstore", opt);
        }
        else        
        {
            dinfo.put("appstore", "unknown");
        }

        registry = ServiceRegistry.getInstance();        
        PersistHash persist = (PersistHash)
            registry.getService("PersistHashIntf");
        
        dinfo.put("country", "" + persist.get("country"));
        dinfo.put("ccode", "" + persist.get("ccode"));
        dinfo.put("city", "" + persist.get("city"));
        dinfo.put("isp", "" + persist.get("isp"));
        dinfo.put("rmsavsize", "" + persist.get("rmsav"));
        
        dinfo.put("appid", "" + persist.get("appid"));
        dinfo.put("appname", "Sample Player");
        } catch (Exception e) {}

        return dinfo;
    }

    /**
     * Returns the resume position that the session reports for the clip.
     */
    public static int getStreamStatus(ClipData file)
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        SessionInfo talker = (SessionInfo)
            registry.getService("StreamAppIntf");
        return talker.getResumePosition(file); 
    }

    /**
     * Posts subject, message and address as three newline-separated plain-text lines to the events
     * endpoint; getBytes uses the platform default encoding. Example: subject Hi, message Body and
     * address a give the body Hi, newline, Body, newline, a. Returns the submitted map.
     */
    public final Object sendEmail(String subject, String msg, String onaddr)
    {
        StringBuffer mailbody = new StringBuffer();
        mailbody.append(subject+ "\n");
        mailbody.append(msg+ "\n");
        mailbody.append(onaddr);
        
        ParamMap request;
        request = new ParamMap();

        request.put("cmd", "eventreq");
        request.put("localurl", "mem://email");
        request.put("httpmethod", "POST");
        request.put("content", mailbody.toString().getBytes());
        // The header count must match the numbered httpheaderN keys, here exactly one.
        request.put("nhttpheaders", "1");
        request.put("httpheader1", "Content-Type:text/plain");
            
        request.put("remoteurl", downloader.serverUrl+ "api/events?t=email&format=xml");
        
        downloader.submitRequest(request);

        return request;
    }

    /**
     * Same as requestBinaryAds with no ad channel and no ad slot.
     */
    public final Object requestBinary(String src, String onfile)
    {
        return requestBinaryAds(src, onfile, null, null);
    }

    /**
     * Downloads linksrc into destfile, adding the ad channel and ad slot keys only when they are
     * given. If submitRequest throws, the request is handed to a new PersistThread together with
     * the handler and the caller gets null instead of the token.
     */
    public final Object requestBinaryAds(String linksrc, String destfile, String adchannel, String adslot)
    {
        String filename = linksrc;
        String location = destfile;
        ParamMap request;
        
        request = new ParamMap();

        request.put("cmd", "binreq");
        request.put("localurl", location);
        request.put("remoteurl", filename);
            
        request.put("event-data-1", filename);

        request.put("no-range", "true");

        if (adchannel != null)
            request.put("ad.chanid", adchannel);

        if (adslot != null)
            request.put("ad.slot", adslot);
                
        try {
            downloader.submitRequest(request);
        } catch (Exception e) {
            new PersistThread(downloader, request).start();
            return null;
        }        
        
        return request;
    }

    /**
     * Splits the stored thumbsizes value on spaces into the returned vector; any failure returns
     * whatever was added before it, never null.
     */
    public static Vector getThumbSizes()
    {
        String tsizes = "";
        Vector vless_sizes = new Vector();

        try
        {
            ServiceRegistry registry = ServiceRegistry.getInstance();
            PersistHash persist = (PersistHash)
                registry.getService("PersistHashIntf");
            tsizes = persist.get("thumbsizes");
            
            registry = ServiceRegistry.getInstance();
            Utils utils_intf = (Utils)
                registry.getService("UtilsIntf.class.getName()");
            
            utils_intf.splitInto(tsizes, " ", vless_sizes);
            
        } catch (Exception e) {}

        return vless_sizes;
    }
    
    public final String resolveThumbUrl(Hashtable clip_info, String for_size)
    {
        String thumb_url = (String) clip_info.get("thumb");
        String main_url = (String) clip_info.get("id");

        String cdnkey = (String) clip_info.get("cdnkey");
        if (cdnkey == null) cdnkey = getDefaultCdnKey();
        
        if (thumb_url != null && thumb_url.length() > 0)
        {
            main_url = thumb_url;
        }

        if (!main_url.startsWith("res://")
            && !main_url.startsWith("http://")
            && !main_url.startsWith("https://"))
        {
            // strip the page part of a channel page path
            if (main_url != null 
                && main_url.indexOf("/page") != -1
                && main_url.indexOf(".xml") != -1)
            {
                // Example: chan/page2.xml becomes chan before the file URL is built.
                main_url = main_url.substring(0, main_url.indexOf("/page"));
            }

            String fileurl =
                downloader.buildFileUrl(main_url, cdnkey);
            
            main_url = fileurl;
            
            String full_url =
                main_url + for_size + ".jpg";
            
            return full_url;
        }

        String url_prefix;
        String full_url;

        if (main_url.indexOf("res://") == 0) /* res:// */
        {
            full_url = main_url;
        }
        else
        {
            url_prefix =
                main_url.substring(0, main_url.lastIndexOf('/'));
            full_url =
                url_prefix + "/" + for_size + ".jpg";
        }
        
        return full_url;        
    }

    /**
     * Resets the session service.
     */
    public static void clearStream()
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        SessionInfo talker = (SessionInfo)
            registry.getService("StreamAppIntf");
        talker.reset();
    }

    /**
     * Joins psbase-waplink, family, edition and fp as base, then family.edition.fp, with missing
     * values showing as null. Example: base w, family "a b", edition 2 and fp x give wa_b.2.x.
     */
    public static String buildPackageKey()
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        
        PersistHash persist = (PersistHash)
            registry.getService("PersistHashIntf");

        String psbase_key = "" + persist.get("psbase-waplink") +
            persist.get("family") + "." + persist.get("edition") +
            "." + persist.get("fp");

        // replace spaces with underscores
        return psbase_key.replace(' ', '_');
    }

    /**
     * Stores caller data in the token under app.opaque so it travels with the request; getOpaque
     * reads it back.
     */
    public static void setOpaque(Object request, Object opaque)
    {
        ParamMap o_req = (ParamMap) request;    
        o_req.put("app.opaque", opaque);
    }

    public static Object getOpaque(Object request)
    {
        ParamMap o_req = (ParamMap) request;
        return o_req.get("app.opaque");
    }
    
    /**
     * Builds one billing step chosen by billing_call: 0 a bill request, 1 following a redirect, 2
     * a redirect notification, 4 a carrier lookup, 5 following a carrier redirect and 6 a carrier
     * redirect notification. Steps 1, 2, 5 and 6 modify the previous token instead of making a new
     * map, so earlier keys such as bpkgid stay on it. Each listed case then gets no-range, is
     * submitted, and the map is returned.
     */
    public final Object requestBilling(int billing_call,
                                       Object old_request_token,
                                       Hashtable clip_info,
                                       String session_id, 
                                       String package_id,
                                       int package_rev,
                                       int book_selection)
                                       throws IOException, PurchaseException
    {
        ParamMap params = null;        
        String url = downloader.serverUrl+ "api/billing";

        switch (billing_call)
        {
            case 0:
            {
                params = new ParamMap();
                
                // All three checks run before any lookup or URL building, so a rejected call
                // submits nothing.
                if (session_id == null || session_id.length() <= 0)
                {
                    // empty session id
                    throw new PurchaseException(80);
                }
                
                if (package_id == null || package_id.length() <= 0)
                {
                    // empty package id
                    throw new PurchaseException(81);
                }
                
                String clip_id = (String) clip_info.get("id");

                if (clip_id == null)
                {
                    throw new PurchaseException(82);
                }
                
                AppCore app = AppCore.getInstance();
                ChannelCache cap = app.getFeatures();
                EntitlementManager fatness = cap.getEntitlements();

                // A multi-price package adds a ppoint value made of price. and the app session id;
                // example: session S with app session 42 ends the URL with
                // session=S&ppoint=price.42.
                ProductInfo selected_option = fatness.findItem(package_id);
                
                if (selected_option.isMultiPrice())
                {
                    StringBuffer ex_param = new StringBuffer("price.");
                    ex_param.append(app.getSessionId());

                    url= url +"/billreq?bpkg="+ package_id +"&bpkgrev="
                        + package_rev +"&session="+ session_id +"&ppoint="+ ex_param.toString();
                }
                else
                {
                    url= url +"/billreq?bpkg="+ package_id +"&bpkgrev="
                        + package_rev +"&session="+ session_id;
                }

                // The optional bp parameter comes from the app's last channel and is also kept as
                // bparams on the map.
                String bparams = app.getLastChannel();
                if (bparams != null)
                    url = url +"&bp="+ bparams;
                
                // The clip id is sent in the URL only when book_selection is 1.
                if (book_selection == 1)
                    url = url +"&clips="+ clip_id;

                // When the app reports an ad shown, the first stored credential is sent as em and
                // the second, if present, as mn.
                if (app.isAdShown())
                {
                    String [] cdrx = app.loadCredentials();                        
                    String em, mn;

                    if (cdrx.length > 0 && (em = cdrx[0].trim()) != null)
                        url = url +"&em="+em;

                    if (cdrx.length > 1 && (mn = cdrx[1].trim()) != null && mn != "")
                        url = url +"&mn="+cdrx[1];
                }

                // prepopulate billing params for proper error reporting
                params.put("bsession", session_id);
                params.put("bpkgid", package_id);
                if (bparams != null) params.put("bparams", bparams);
                if (clip_id != null) params.put("clips", clip_id);
                params.put("bpkgrev", "" + package_rev);

                params.put("localurl", "mem://bn"+ session_id);    
                params.put("remoteurl", url);
                params.put("cmd", "billreq");
                break;
            }
            case 1:
            {
                params = (ParamMap) old_request_token;

                // The previous response must have left a red-response table on the token holding
                // red-url and red-type, and optionally red-body and the headers.
                Hashtable redresp = (Hashtable) params.get("red-response");
            
                params.put("remoteurl", redresp.get("red-url"));
                params.put("localurl", "mem://br"+ session_id);

                if (billing_call == 1)
                {
                    params.put("cmd", "billredirect");
                } else if (billing_call == 5) {
                    params.put("cmd", "getcarrierred");
                }
                
                params.put("httpmethod", (String) redresp.get("red-type"));
                String bteh = (String) redresp.get("red-body");
                if (bteh != null)
                    params.put("content", bteh.getBytes());
                
                params.put("no-headers", "true");

                // headerCount is parsed and red-header0 onward are copied to httpheader1 onward;
                // example: count 2 copies red-header0 to httpheader1 and red-header1 to
                // httpheader2. A missing or non-numeric count skips all headers and leaves
                // nhttpheaders unset.
                try {
                    String hnum_s = (String) redresp.get("headerCount");
                        
                    int hnum = Integer.parseInt(hnum_s); 
                    params.put("nhttpheaders", "" + hnum_s);

                    for (int i = 0; i < hnum; i++)
                    {       
                        params.put("httpheader"+ (i + 1),
                                   (String) redresp.get("red-header"+ i));                
                    }
                    
                } catch (Exception headers_napariazhen) {}
                
                break;
            }
            // Both build a POST to redirectnotif: 6 sends session=getcarrier, 2 sends the real
            // session id, and bpkg comes from the token's bpkgid. The body is read back from the
            // memory file named by FdloadIntf.localfileurl on the token.
            case 2:                
            case 6:
            {
                url = downloader.serverUrl+
                    "api/billing/redirectnotif?";
                
                params = (ParamMap)
                    old_request_token;
                    
                String key = "session=";

                if (billing_call == 6)
                {
                    key = key + "getcarrier";
                } else {
                    key = key + session_id;
                }
                
                url = url + key +"&bpkg="+ params.get("bpkgid");
                    
                if (billing_call == 6)
                {
                    params.put("cmd", "getcarrierrednotif");
                } else {
                    params.put("cmd", "redirectnotif");
                }
            
                params.put("localurl", "mem://brn"+ session_id);
                params.put("remoteurl", url);
                params.put("httpmethod", "POST");

                params.put("no-headers", "false");

                Utils utils_intf = (Utils)
                    ServiceRegistry.getInstance().getService("UtilsIntf.class.getName()");

                FileStore filia = utils_intf.createMemoryStore();
                    
                filia.selectInput((String) params.get("FdloadIntf.localfileurl"), true);
                
                InputStream is2 = filia.openInput();
                    
                StringBuffer sb = null;                    
                byte [] chunk = null;

                // The buffer size is what available() reports at open; if that is 0, reading into
                // an empty array returns 0, the loop ends at once and content becomes an empty
                // byte array.
                if (is2 != null)
                {
                    chunk = new byte[is2.available()];                   
                    sb = new StringBuffer();

                    while (is2.read(chunk) > 0)
                        sb.append(new String(chunk));
                    
                    params.put("content", new String(sb).getBytes());
                }
                    
                break;
            }
            // A carrier lookup needs only a package id; session_id only names the local target.
            case 4:
            {
                params = new ParamMap();
                if (package_id == null || package_id.length() <= 0)
                {
                    // empty package id
                    throw new PurchaseException(81);
                }

                url= url +"/getcarrier?bpkg="+ package_id;
                
                // prepopulate billing params for proper error reporting
                params.put("bpkgid", package_id);

                params.put("localurl", "mem://bgc"+ session_id);    
                params.put("remoteurl", url);
                params.put("cmd", "getcarrier");
                
                break;
            }
            case 5:
            {
                params = (ParamMap) old_request_token;

                Hashtable redresp = (Hashtable) params.get("red-response");
            
                params.put("remoteurl", redresp.get("red-url"));
                params.put("localurl", "mem://br"+ session_id);

                // Marks the token as a carrier redirect; the rest matches case 1.
                params.put("iscarrierred", "true");

                if (billing_call == 1)
                {
                    params.put("cmd", "billredirect");
                } else if (billing_call == 5) {
                    params.put("cmd", "getcarrierred");
                }
                
                params.put("httpmethod", (String) redresp.get("red-type"));
                String bteh = (String) redresp.get("red-body");
                if (bteh != null)
                    params.put("content", bteh.getBytes());
                
                params.put("no-headers", "true");

                try {
                    String hnum_s = (String) redresp.get("headerCount");
                        
                    int hnum = Integer.parseInt(hnum_s); 
                    params.put("nhttpheaders", "" + hnum_s);

                    for (int i = 0; i < hnum; i++)
                    {       
                        params.put("httpheader"+ (i + 1),
                                   (String) redresp.get("red-header"+ i));                
                    }
                    
                } catch (Exception headers_napariazhen) {}

                break;
            }
            default:
            {
                break;
            }
        }

        params.put("no-range", "true");
        
        downloader.submitRequest(params);

        return params;
    }

    /**
     * Returns the stored cdnkey.default value, used by several methods whenever no CDN key is
     * given.
     */
    public static String getDefaultCdnKey()
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        PersistHash persist = (PersistHash)
            registry.getService("PersistHashIntf");
        return persist.get("cdnkey.default");
    }

    /**
     * Reads cdn.<key>.channels, .clips or .thumbs for types 0, 1 and 2, and returns null for any
     * other type. Example: key eu with type 1 reads cdn.eu.clips.
     */
    public final String getCdnUrl(int url_type, String _cdnkey)
    {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        PersistHash persist = (PersistHash)
            registry.getService("PersistHashIntf");

        if (_cdnkey == null) _cdnkey = getDefaultCdnKey();

        switch (url_type)
        {
            case 0:
            {
                return persist.get("cdn." + _cdnkey + ".channels");
            }

            case 1:
            {
                return persist.get("cdn." + _cdnkey + ".clips");
            }

            case 2:
            {
                return persist.get("cdn." + _cdnkey + ".thumbs");
            }

            default:
            {
                break;
            }
        }
    
        return null;
    }

    /**
     * A null context, or one without a stored count, gives 0; otherwise the new count is the
     * previous one plus one, so 4 becomes 5. The start time is reset to now on every call, so
     * elapsedSince then measures from this attempt.
     */
    private static void updateRetry(ParamMap request, ParamMap context_request)
    {
        int retries = 0;

        try {
            Integer stry = (Integer) context_request.get("core.retrycnt");
            retries = stry.intValue(); retries++;
        } catch (Exception e) {}

        request.put("core.retrycnt", new Integer(retries));
        request.put("core.start", new Long(System.currentTimeMillis()));
    }    
    
    // time since the request was started, or the current time if unknown
    private static long elapsedSince(ParamMap request_context)
    {
        // Starting from the clock value means a missing context or start time yields a number far
        // above 900, which callers treat as no recent attempt.
        long start = System.currentTimeMillis();
        
        try {
            Long started = (Long) request_context.get("core.start");
            start = System.currentTimeMillis() - started.longValue();
        } catch (Exception pretending_to_understand_this) {}
        
        return start;
    }

    /**
     * Returns 0 when the context or its count is missing.
     */
    private static int getRetryCount(ParamMap request_context)
    {
        int retries = 0;

        try {
            Integer stry = (Integer) request_context.get("core.retrycnt");
            retries = stry.intValue();
        } catch (Exception e) {}

        return retries;
    }

    /**
     * Fewer than 5 retries are never exhausted and more than 40 always are. Between these, the
     * request is exhausted only when its last attempt started 900 ms ago or less; an older
     * attempt, or a missing start time that counts as the clock value, is not. Example: count 10
     * started 2000 ms ago returns false, started 500 ms ago returns true.
     */
    private static boolean isRetryExhausted(ParamMap request_context)
    {
        int retries = 0;

        try {
            Integer stry = (Integer) request_context.get("core.retrycnt");
            retries = stry.intValue();
        } catch (Exception e) {}

        if (retries < 5) return false;
        if (retries > 40) return true;

        long start = System.currentTimeMillis();
        
        try {
            Long started = (Long) request_context.get("core.start");
            start = System.currentTimeMillis() - started.longValue();
        } catch (Exception pretending_to_understand_this) {}
        
        if (start > 900L) return false;

        return true;
    }

    /**
     * Builds a slash-separated path event/app_error/error_type/<type>/key/value/.../appid/<id>/
     * from the context entries in Hashtable enumeration order, then stores it under a new unique
     * id in the handler registered as PingIntf and pings it. Example: type net, entry code=5 and
     * appid A give event/app_error/error_type/net/code/5/appid/A/. Entries whose key or value is
     * not a String are skipped, and if the registry or handler is unavailable the event is dropped
     * silently.
     */
    public static void reportError(String type, Hashtable error_context)
    {
        StringBuffer ret = new StringBuffer("event/app_error/error_type/"+ type);

        Enumeration keys = error_context.keys();

        while (keys.hasMoreElements())
        {
            try {
            String key = (String) keys.nextElement();
            String value = (String) error_context.get(key);

            ret.append("/"+ key + "/" + value);
            } catch (Exception should_never_happen) {}
        }

        // add appid key
        
        String appid;
        
        try {
            ServiceRegistry registry = ServiceRegistry.getInstance();
            PersistHash persist = (PersistHash)
                registry.getService("PersistHashIntf");
            // A failure while reading the stored appid sends unknown in its place.
            appid = persist.get("appid");
        } catch (Exception e) { appid = "unknown"; }
        
        ret.append("/appid/"+ appid + "/");
        
        String uuid_url;

        try {
            ServiceRegistry registry = ServiceRegistry.getInstance();
            Utils utils_intf = (Utils)
                registry.getService("UtilsIntf.class.getName()");
            
            uuid_url = utils_intf.newUniqueId();
            
            EventReporter storage =
                (EventReporter)registry.getService("PingIntf");
            storage.addEvent(uuid_url, new String(ret));
            storage.ping();
        } catch (Exception likely_bad_implementation) {}
    }    
}
