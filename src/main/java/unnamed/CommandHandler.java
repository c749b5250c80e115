package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves as the queue's TrackCallback, registered in the constructor, and as the
 * EventListener of every DirectControl it creates, so both routing and completion handling come
 * back to this object.
 */
final class CommandHandler implements EventListener, EventReporter, TrackCallback {
    /**
     * Request queue shared by all handlers: addTrack and advanceTrack put work on it, and each
     * handler calls removeTrack to drop the request it finished.
     */
    private PlaylistControl requestProcessor = null;
    /**
     * Filled from a latestver element in parseSettings; handleAppAuth compares latestVersionCode
     * with currentVersionCode to see whether a newer version exists.
     */
    private String latestVersion;
    private int latestVersionCode;
    /**
     * Space-separated list from a blockedvers element, stored with a trailing space so that
     * searching for the current version plus a space also matches the last entry; e.g. "1.0 1.1"
     * becomes "1.0 1.1 " and "1.1 " is found.
     */
    private String blockedVersions;
    /**
     * Static, so every instance shares it; set from the app properties in the constructor and
     * replaced by latestVersion in handleAppAuth when a newer version is reported.
     */
    private static String currentVersion;
    /**
     * Computed once in the constructor by parseVersionCode and not updated when currentVersion is
     * replaced.
     */
    private int currentVersionCode;
    private final ConnectionListener responseSink;
    private final RequestListener requestListener;
    /**
     * Base URL that paths such as api/file/ and api/mobiapp/ping are appended to with no
     * separator; null until handleAppAuth sets it from activeserver or mserver.
     */
    String serverUrl = null;
    /**
     * Read from the Use-Cdn property; switches thumbnail and file URLs to the CDN and makes
     * onEvent and handleAppAuth consult the event history.
     */
    private boolean useCdn = false;
    /**
     * Minimum gap in milliseconds between unforced pings, 120000 by default; handleAppAuth
     * replaces it with eventperiod seconds times 1000.
     */
    private int eventIntervalMs = 120000;
    /**
     * Time of the last submitted ping; starting at 0 means the first unforced ping passes the
     * interval check at once.
     */
    private long lastEventTime = 0;
    private ResponseDispatcher billingListener;
    /**
     * Maps creq.<chanid> to the first history key used for that channel, so later creq events for
     * the same channel are put under that key; cleared once it grows past 30 entries.
     */
    private Hashtable channelEventKeys = new Hashtable();

    /**
     * Must be called before any billing or settings response is handled, because parseSettings,
     * handleError and the billing handlers call this dispatcher directly.
     */
    public final void setBillingListener(ResponseDispatcher billingListener) {
        this.billingListener = billingListener;
    }

    /**
     * Registers this object as the queue's callback before reading properties, so the queue can
     * call back as soon as requests are added.
     */
    CommandHandler(ConnectionListener responseSink, RequestListener requestListener) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        this.requestProcessor = (PlaylistControl) registry.lookup("XqIntf.class.getName()");
        this.requestProcessor.addTrackCallback(this);
        this.requestProcessor.selectTrack("xmlloader");
        ProfileInfo props = (ProfileInfo) registry.lookup("PropertiesIntf");
        currentVersion = props.getAppVersion();
        // parseVersionCode turns the dotted version into one comparable int, used later against
        // latestVersionCode.
        this.currentVersionCode = parseVersionCode(currentVersion);
        this.responseSink = responseSink;
        this.requestListener = requestListener;
        // Only the exact text true enables the CDN; a missing or differently spelled option leaves
        // it false.
        this.useCdn = "true".equals(props.getOption("Use-Cdn"));
    }

    /**
     * Copies remoteurl and localurl into the FdloadIntf.path and FdloadIntf.localfileurl keys,
     * asks for device attributes, then queues the request and advances the queue.
     */
    final void submitRequest(ParamMap request) {
        // clearRmsEntry later reads FdloadIntf.localfileurl, so requests that reach it need to
        // have passed through here.
        request.put("FdloadIntf.path", request.get("remoteurl"));
        request.put("FdloadIntf.localfileurl", request.get("localurl"));
        request.put("getdevattrs", "true");
        this.requestProcessor.addTrack(request);
        this.requestProcessor.advanceTrack();
    }

    /**
     * Creates a new DirectControl from the registered instance, listens on it and asks it to
     * remove the request; onEvent uses it for finished downloads and onTrackReady for the stop
     * command.
     */
    private void removeDownload(ParamMap request) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        DirectControl direct = (DirectControl) ((DirectControl) registry.lookup(DirectControl.directKey)).create();
        direct.addEventListener(this);
        direct.removeItem(request);
    }

    /**
     * Same setup as removeDownload but starts the transfer; because this object is registered as
     * listener, the outcome returns through onEvent.
     */
    private void queueDownload(ParamMap request) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        DirectControl direct = (DirectControl) ((DirectControl) registry.lookup(DirectControl.directKey)).create();
        direct.addEventListener(this);
        direct.queue(request);
    }

    /**
     * Handles a finished request (type 5) or a failed one (type 7).
     */
    public final void onEvent(int type, ParamMap content, Object info) {
        // Event types other than 5 and 7 fall to the default and are ignored.
        switch (type) {
            case 5: {
                // The download entry and the queue entry are released in separate try blocks, so a
                // failure in one still lets the other run and the response still reaches its
                // handler.
                try {
                    removeDownload(content);
                } catch (Exception e) {
                }

                try {
                    this.requestProcessor.removeTrack(content);
                } catch (Exception e) {
                }

                // Requests flagged invalid are released but their response is not parsed.
                if (!"true".equals(content.get("invalid"))) {
                    String command = (String) content.get("cmd");
                    // The four commands tested here go to handleBillingResponse in the else
                    // branch, as does billquery below; billredirect and getcarrierred go to
                    // handleSessionRequest.
                    if (!command.equals("billreq") && !command.equals("redirectnotif") && !command.equals("getcarrier") && !command.equals("getcarrierrednotif")) {
                        if (command.equals("billredirect") || command.equals("getcarrierred")) {
                            this.handleSessionRequest(content);
                        } else if (command.equals("billquery")) {
                            this.handleBillingResponse(content);
                        } else if (command.equals("ping")) {
                            this.handlePing(content);
                        } else if (command.equals("eventreq")) {
                            this.handleEventRequest(content);
                        } else if (command.equals("adreq")) {
                            this.handleAdRequest(content, false);
                        } else if (command.equals("netadreq")) {
                            this.handleAdRequest(content, true);
                        } else if (command.equals("adclicked")) {
                            this.handleAdClicked(content);
                        } else if (command.equals("srchreq")) {
                            this.handleSearchRequest(content);
                        } else if (command.equals("appauth")) {
                            this.handleAppAuth(content);
                        } else if (command.equals("creq")) {
                            this.handleChannelRequest(content);
                        } else if (command.equals("appsync")) {
                            this.handleAppSync(content);
                        } else if (command.equals("binreq")) {
                            this.handleBinaryRequest(content);
                        } else if (command.equals("binlistreq")) {
                            this.handleBinaryListRequest(content);
                        } else {
                            new Exception("Unknown command: " + command);
                        }
                    } else {
                        this.handleBillingResponse(content);
                    }
                }

                // With the CDN on, the event history is looked up after each finished request and
                // any lookup error is swallowed; both paths return, so the break is reached only
                // with the CDN off.
                if (this.useCdn) {
                    ServiceRegistry registry = ServiceRegistry.getInstance();

                    try {
                        EventHistory history = (EventHistory) registry.lookup("event-history");
                        history.size();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            }
            case 7: {
                // info is cast to the Exception that caused the failure and passed on with the
                // request.
                this.handleError(content, (Exception) info);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Package-visible wrappers that let other classes in the package run the private channel
     * handler and record-store cleanup.
     */
    final void handleChannelRequestFor(ParamMap content) {
        handleChannelRequest(content);
    }

    final void clearRmsEntryFor(ParamMap content) {
        clearRmsEntry(content);
    }

    final RequestListener getRequestListener() {
        return this.requestListener;
    }

    private static void clearRmsEntry(ParamMap content) {
        String localurl;
        if (!(localurl = (String) content.get("FdloadIntf.localfileurl")).startsWith("rms://")) {
            return;
        }
        Utils utils = (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
        FileStore file = utils.createRmsStore();

        // A failed delete is ignored and the record store is still closed afterwards.
        try {
            file.delete(localurl);
        } catch (Exception e) {
        }
        file.close();

    }

    /**
     * Releases a failed request and tells whichever listener waits for its command, each with the
     * failure code it expects: 2 for creq and appsync, 4 for appauth, false to the ad scheduler.
     * Requests marked invalid are dropped silently, and any error raised while reporting is
     * swallowed.
     */
    private void handleError(ParamMap content, Exception exception) {
        if ("true".equals(content.get("invalid"))) {
            return;
        }

        try {
            // Stores the cause on the request so listeners that receive content can inspect it.
            content.put("exception", exception);
            this.requestProcessor.removeTrack(content);
            String command;
            if ((command = (String) content.get("cmd")).equals("creq")) {
                // Reports code 2 with the exception text, matching the failure report
                // handleChannelRequest sends from its own catch block.
                this.requestListener.onEvent(content, 2, (String) content.get("channelid"), exception.toString());
                return;
            }

            if (command.equals("netadreq")) {
                // Network ad failures resume the scheduler with false, while handleAdRequest
                // passes true after a completed download.
                AdScheduler.getInstance().resume(false);
                return;
            }

            if (command.equals("adreq")) {
                AdScheduler.getInstance().enableLoading(false);
                return;
            }

            // A failed search still calls onReady, the same call the success path makes, so the
            // listener is not left waiting.
            if (command.equals("srchreq")) {
                this.requestListener.onReady();
                return;
            }

            if (command.equals("appsync")) {
                this.responseSink.onError(content, 2, exception);
                return;
            }

            if (command.equals("appauth")) {
                this.responseSink.onFailure(content, 4, exception);
                return;
            }

            if (command.equals("eventreq")) {
                this.requestListener.onLoaded(content);
                return;
            }

            // A failed binary download has its record-store copy removed before the listener is
            // told the request is closed.
            if (command.equals("binreq")) {
                clearRmsEntry(content);
                this.requestListener.onClosed(content);
                return;
            }

            if (command.equals("binlistreq")) {
                this.requestListener.onClosed(content);
                return;
            }

            // Only a ping failure whose message contains 400 discards the event history; other
            // ping errors, or a null message that throws inside the try, leave the history as it
            // was.
            if (command.equals("ping")) {
                try {
                    if (exception.getMessage().indexOf("400") != -1) {
                        EventHistory history = (EventHistory) ServiceRegistry.getInstance().lookup("event-history");
                        history.discard();
                    }
                } catch (Exception e) {
                }
            } else {
                // Billing commands report result type 2 with code 3 and carrier commands type 2
                // with code 4; the dispatcher interprets these values.
                if (command.equals("billreq") || command.equals("billredirect") || command.equals("redirectnotif") || command.equals("billquery")) {
                    this.billingListener.handleResult(2, 3, null, null);
                }

                if (command.equals("getcarrier") || command.equals("getcarrierred") || command.equals("getcarrierrednotif")) {
                    this.billingListener.handleResult(2, 4, null, null);
                }

                new Exception("Unknown command: " + command);
            }
            return;
        } catch (Exception exception2) {
            return;
        }
    }

    /**
     * The ping response is a space-separated list of play keys that storePlayKeys takes out of the
     * event history. If events remain and nothing is streaming, another interval-limited ping is
     * tried; an empty history is saved instead. Errors are ignored and the memory store is closed
     * in finally.
     */
    private void handlePing(ParamMap content) {
        FileStore temp = null;
        try {
            ServiceRegistry registry = ServiceRegistry.getInstance();
            Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
            temp = utils.createMemoryStore();
            String response = temp.readString((String) content.get("localurl"));
            storePlayKeys(response);
            // The response file is deleted right after reading, before the history is examined.
            temp.delete((String) content.get("localurl"));
            SessionInfo session = (SessionInfo) registry.lookup("StreamAppIntf");
            PersistHash eventHistory = (EventHistory) registry.lookup("event-history");
            // A non-empty history during streaming is left for a later ping.
            if (eventHistory.size() > 0 && !session.isStreaming()) {
                this.sendPing(false);
            } else if (eventHistory.size() == 0) {
                eventHistory.save();
            }
        } catch (Exception e) {
        } finally {
            if (temp != null) {
                temp.close();
            }
        }
    }

    /**
     * onClosed is called on the normal path and again from the catch if removeTrack or the first
     * onClosed throws.
     */
    private void handleBinaryRequest(ParamMap content) {
        try {
            this.requestProcessor.removeTrack(content);
            this.requestListener.onClosed(content);
        } catch (Exception exception) {
            this.requestListener.onClosed(content);
        }
    }

    /**
     * Same release-and-close sequence as handleBinaryRequest, applied to binary list requests.
     */
    private void handleBinaryListRequest(ParamMap content) {
        try {
            this.requestProcessor.removeTrack(content);
            this.requestListener.onClosed(content);
        } catch (Exception exception) {
            this.requestListener.onClosed(content);
        }
    }

    /**
     * Finishes authentication from the boot file in memory: decrypts it if securejms is set,
     * parses settings, then applies server, ads, storage, play keys, uuid, ping period and feature
     * flags in that order. It reports onStart if the current version is blocked, onSuccess if a
     * newer version exists, onFailure 3 on normal completion and onFailure 4 on any exception. The
     * downloaded file at localurl is deleted in finally.
     */
    private void handleAppAuth(ParamMap content) {
        FileStore buffer = null;
        try {
            this.requestProcessor.removeTrack(content);
            ServiceRegistry registry = ServiceRegistry.getInstance();
            Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
            PersistHash settings = (PersistHash) registry.lookup("PersistHashIntf");

            String bootContent;
            Hashtable set;
            String validEvents;
            buffer = utils.createMemoryStore();
            bootContent = buffer.readString("mem:///bootfile");
            InputStream response;
            // With securejms true, a key is derived from the response's salt and the stored jk
            // value and hashed; that hash followed by jk is the decryption key for the boot text.
            if ("true".equals(settings.get("securejms"))) {
                String passwd = Crypto.deriveKey((String) content.get("salt"), settings.get("jk"));
                passwd = Crypto.hash(passwd);
                bootContent = Crypto.decrypt(bootContent, passwd + settings.get("jk"));
                response = new ByteArrayInputStream(bootContent.getBytes());
                // parseSettings stores avp pairs into settings and fills latestVersion and
                // blockedVersions, which the checks below depend on.
                set = this.parseSettings(response);
            } else {
                response = new ByteArrayInputStream(bootContent.getBytes());
                set = this.parseSettings(response);
            }

            // A match on the version plus a space stops before any other setting is applied; e.g.
            // blocked list "1.0 1.1 " with current version 1.1 finds "1.1 " and calls onStart.
            if (this.blockedVersions != null && this.blockedVersions.indexOf(currentVersion + " ") != -1) {
                this.responseSink.onStart();
                return;
            }

            String codec = settings.get("codec");
            // Only codec 263 selects a session source; other codec values leave the session
            // unchanged.
            if ("263".equals(codec)) {
                SessionInfo session = (SessionInfo) registry.lookup("StreamAppIntf");
                session.selectSource(codec);
            }

            // activeserver wins; otherwise mserver is used and stored as activeserver so later
            // reads find it.
            this.serverUrl = settings.get("activeserver");
            if (this.serverUrl == null) {
                this.serverUrl = settings.get("mserver");
                settings.putIfAbsent("activeserver", this.serverUrl);
            }

            // parseSettings consumed the first stream, so a new stream over the same decrypted
            // text is parsed again, this time for ads.
            response.close();
            response = new ByteArrayInputStream(bootContent.getBytes());
            this.parseAdResponse(response);
            Capabilities capabilities;
            // A writable memory card resets the dimensions; otherwise the record store is chosen
            // with mode 2 when it exists and the Sbuf-Pref property asks for rms.
            if ((capabilities = ((Utils) registry.lookup("UtilsIntf.class.getName()")).probeStorage()).isCardWritable()) {
                utils.getDimensions().reset();
            } else if (capabilities.hasRecordStore() && "rms".equals(((ProfileInfo) registry.lookup("PropertiesIntf")).getOption("Sbuf-Pref"))) {
                CoreManager.selectRmsStorage(2);
            }

            SessionInfo session = (SessionInfo) registry.lookup("StreamAppIntf");
            // A session whose storage mode is rms has its storage cleared.
            if ("rms".equals(session.getStorageMode())) {
                session.clearStorage();
            }

            // bootContent is reused as a scratch variable here: first for the playkeys value, then
            // for the uuid.
            if ((bootContent = (String) set.get("playkeys")) != null) {
                storePlayKeys(bootContent);
            }

            if ((bootContent = (String) set.get("uuid")) != null) {
                // putIfAbsent is used for the uuid taken from the boot settings.
                settings.putIfAbsent("uuid", bootContent);
            }

            // With the CDN on, a non-empty history triggers an interval-limited ping and an empty
            // one is saved; errors here do not affect the result.
            if (this.useCdn) {
                try {
                    PersistHash history = (EventHistory) registry.lookup("event-history");
                    if (history.size() > 0) {
                        this.sendPing(false);
                    } else {
                        history.save();
                    }
                } catch (Exception e) {
                }
            }

            try {
                String period;
                // eventperiod is in seconds; e.g. 30 gives 30000 ms. A non-numeric value throws
                // inside the try and keeps the previous interval.
                if ((period = settings.get("eventperiod")) != null) {
                    this.eventIntervalMs = Integer.parseInt(period) * 1000;
                }
            } catch (Exception e) {
            }

            // offlinebw defaults to 66 when no value is stored.
            if (settings.get("offlinebw") == null) {
                settings.putIfAbsent("offlinebw", "66");
            }

            // The validevents setting, when present, is handed to the event history.
            if ((validEvents = settings.get("validevents")) != null) {
                EventHistory history = (EventHistory) registry.lookup("event-history");
                history.setValidEvents(validEvents);
            }

            // Version codes compare numerically; e.g. current 1.2 (102) below latest 1.3 (103)
            // replaces currentVersion with the latest string and ends with onSuccess, skipping the
            // flags below.
            if (this.currentVersionCode < this.latestVersionCode) {
                currentVersion = this.latestVersion;
                this.responseSink.onSuccess(content, set);
                return;
            }

            // The ad-shown flag is set only for a reportUserInfo value equal to true, ignoring
            // case.
            if (null != settings.get("reportUserInfo")) {
                String reportUserInfo = settings.get("reportUserInfo");
                if (reportUserInfo != null && "true".equalsIgnoreCase(reportUserInfo)) {
                    AppCore.getInstance().setAdShown(true);
                }
            }

            // Only rmsio set to enabled, ignoring case, turns the memory-only mode off.
            if (null != settings.get("rmsio") && "enabled".equalsIgnoreCase(settings.get("rmsio")))
                AppCore.getInstance().getFeatures().setMemoryOnly(false);

            // When cache-channels is present, a positive chanlimit replaces chanLimit and zero or
            // less keeps the current limit; a missing or non-numeric chanlimit throws, which the
            // outer catch reports as onFailure 4.
            if (null != settings.get("cache-channels")) {
                ChannelCache chanCache = AppCore.getInstance().getFeatures();
                String chanlimitStr = settings.get("chanlimit");
                int chanlimit = 0;
                if ((chanlimit = Integer.parseInt(chanlimitStr)) > 0)
                    chanCache.chanLimit = chanlimit;
            }

            // Completion without a version update is reported through onFailure with code 3; code
            // 4 in the catch marks an exception.
            this.responseSink.onFailure(content, 3, null);
        } catch (Exception exception) {
            this.responseSink.onFailure(content, 4, exception);
        } finally {
            if (buffer != null) {
                try {
                    // The delete is attempted whenever a memory store was created, even after an
                    // early return, and its failure is ignored.
                    buffer.delete((String) content.get("localurl"));
                } catch (Exception e) {
                }
                buffer.close();
            }
        }
    }

    /**
     * Splits the string on spaces and takes each key from the event history; a failed take is
     * ignored so the remaining keys are still processed. E.g. "a b c" leads to three take calls.
     */
    private static void storePlayKeys(String playKeysStr) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
        Vector playKeys = new Vector();
        utils.splitInto(playKeysStr, " ", playKeys);
        PersistHash eventHistory = (EventHistory) registry.lookup("event-history");

        for (int i = 0; i < playKeys.size(); ++i) {
            String playKey = (String) playKeys.elementAt(i);

            try {
                eventHistory.take(playKey);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Gets a uuid from the sync response and stores it. With the Minezo-Chocolate property true,
     * the body is parsed as settings and the uuid is the hash of the http.date and http.amzreqid
     * values joined; otherwise the response's uuid element is used. A null uuid reports code 2,
     * success reports code 1, and the file is deleted in finally.
     */
    private void handleAppSync(ParamMap content) {
        FileStore buffer = null;

        try {
            this.requestProcessor.removeTrack(content);
            ServiceRegistry registry = ServiceRegistry.getInstance();
            Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
            buffer = utils.createMemoryStore();
            buffer.selectInput((String) content.get("localurl"), true);
            ProfileInfo props = (ProfileInfo) registry.lookup("PropertiesIntf");
            InputStream response = buffer.openInput();
            String uuid;
            if ("true".equals(props.getOption("Minezo-Chocolate"))) {
                // parseSettings runs here for its side effects on settings, ad flags and billing
                // packages; its returned table is not kept.
                this.parseSettings(response);
                // The leading empty string forces string concatenation, so a missing header adds
                // the text null rather than throwing.
                uuid = "" + content.get("http.date") + content.get("http.amzreqid");
                uuid = Crypto.hash(uuid);
            } else {
                // parseUuid returns null when the document has no uuid element, which leads to the
                // bad response error below.
                uuid = this.parseUuid(response);
            }

            if (uuid == null) {
                this.responseSink.onError(content, 2, new Exception("bad response"));
                return;
            }

            // Only when utils.getVersion returns null is the uuid also passed to storeUuid.
            if (utils.getVersion() == null) {
                utils.storeUuid(uuid);
            }

            PersistHash settings = (PersistHash) registry.lookup("PersistHashIntf");
            settings.putIfAbsent("uuid", uuid);
            // Success goes through onError with code 1; code 2 marks failure.
            this.responseSink.onError(content, 1, null);
        } catch (Exception e) {
            this.responseSink.onError(content, 2, e);
        } finally {
            if (buffer != null) {
                try {
                    buffer.delete((String) content.get("localurl"));
                } catch (Exception e) {
                }
                buffer.close();
            }
        }
    }

    /**
     * Loads a channel page either from the record store, read fully into a byte array, or from
     * memory as a stream, then parses it and reports code 1 with the page or code 2 with the error
     * text, keyed by channelid. With neither prefix the stream stays null and the reader
     * construction in parseChannel throws, which is reported as code 2.
     */
    private void handleChannelRequest(ParamMap content) {
        FileStore temp = null;
        InputStream response = null;
        try {
            this.requestProcessor.removeTrack(content);
            ServiceRegistry registry = ServiceRegistry.getInstance();
            Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
            String url;
            if ((url = (String) content.get("localurl")).startsWith("rms://")) {
                temp = utils.createRmsStore();
                byte[] buf = temp.readBytes(url);
                temp.close();
                temp = null;
                response = new ByteArrayInputStream(buf);
            } else if (url.startsWith("mem://")) {
                temp = utils.createMemoryStore();
                temp.selectInput(url, true);
                response = temp.openInput();
            }

            ChannelPage channel = this.parseChannel((String) content.get("channelid"), response);

            // Exceptions thrown by the listener are swallowed so a success is not reported a
            // second time as a failure.
            try {
                this.requestListener.onEvent(content, 1, (String) content.get("channelid"), channel);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            try {
                this.requestListener.onEvent(content, 2, (String) content.get("channelid"), e.toString());
            } catch (Exception e2) {
            }
        } finally {
            try {
                // response is null when localurl has neither prefix; the resulting exception is
                // swallowed.
                response.close();
            } catch (Exception e) {
            }

            if (temp != null) {
                try {
                    // The page is deleted only when x-no-cache is true; a missing key throws
                    // inside the try and the page is kept.
                    if (content.get("x-no-cache").equals("true")) {
                        temp.delete((String) content.get("localurl"));
                    }
                } catch (Exception e) {
                }

                temp.close();
            }
        }
    }

    /**
     * Parses the search response and calls onReady on both success and failure, then deletes the
     * downloaded file and closes the store.
     */
    private void handleSearchRequest(ParamMap content) {
        FileStore temp = null;
        try {
            this.requestProcessor.removeTrack(content);
            ServiceRegistry registry = ServiceRegistry.getInstance();
            Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
            temp = utils.createMemoryStore();
            temp.selectInput((String) content.get("localurl"), true);
            InputStream response = temp.openInput();
            this.parseItemsResponse(response);
            this.requestListener.onReady();
        } catch (Exception e) {
            this.requestListener.onReady();
        } finally {
            if (temp != null) {
                try {
                    temp.delete((String) content.get("localurl"));
                } catch (Exception e) {
                }
                temp.close();
            }
        }
    }

    /**
     * The listener gets onLoaded on every path, whether or not an id was parsed and also after an
     * exception; the file is then deleted.
     */
    private void handleEventRequest(ParamMap content) {
        FileStore temp = null;
        try {
            this.requestProcessor.removeTrack(content);
            ServiceRegistry registry = ServiceRegistry.getInstance();
            Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
            temp = utils.createMemoryStore();
            temp.selectInput((String) content.get("localurl"), true);
            InputStream response = temp.openInput();
            if (this.parseId(response) != null) {
                this.requestListener.onLoaded(content);
            } else {
                this.requestListener.onLoaded(content);
            }
        } catch (Exception e) {
            this.requestListener.onLoaded(content);
        } finally {
            if (temp != null) {
                try {
                    temp.delete((String) content.get("localurl"));
                } catch (Exception e) {
                }
                temp.close();
            }
        }
    }

    /**
     * Walks the top-level elements of a settings document. bpkg elements become ProductInfo
     * billing packages, latestver and blockedvers set the version fields, xcodes and defxcodes
     * configure the session, sweetspot elements are collected, and avp elements set ad flags and
     * are stored as key and value settings. After the walk the sweetspots are applied and all
     * packages go to the dispatcher in one call; the returned table holds the avp pairs.
     */
    private synchronized Hashtable parseSettings(InputStream response) throws IOException {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        PersistHash settings = (PersistHash) registry.lookup("PersistHashIntf");
        String key = null;
        Hashtable set = new Hashtable();
        Vector sweetSpots = new Vector();
        Vector billingPackages = new Vector();
        XmlReader xmlReader = new XmlReader();
        InputStreamReader reader = new InputStreamReader(response);
        xmlReader.setInput(new XmlParser(reader));
        XmlElement xmlRoot;
        int maxChildren = (xmlRoot = xmlReader.getRoot()).getChildCount();

        for (int i = 0; i < maxChildren; ++i) {
            // Non-element children are skipped, and a failure inside one element is swallowed so
            // later elements are still applied.
            if (xmlRoot.getChildType(i) == XmlTag.ELEMENT) {
                XmlElement elem = xmlRoot.getElement(i);

                try {
                    if (elem.getName().equals("bpkg")) {
                        // parseProperties returns null for an element without attributes, and that
                        // null is passed to ProductInfo.
                        Hashtable billingPackage = parseProperties(elem);
                        billingPackages.addElement(new ProductInfo(billingPackage));
                    } else if (elem.getName().equals("latestver")) {
                        // The first child of these elements is cast to a String, so they are
                        // expected to hold plain text.
                        this.latestVersion = (String) elem.getChild(0);
                        this.latestVersionCode = parseVersionCode(this.latestVersion);
                    } else if (elem.getName().equals("blockedvers")) {
                        // A later blockedvers element replaces an earlier one instead of adding to
                        // it.
                        this.blockedVersions = (String) elem.getChild(0);
                        this.blockedVersions = this.blockedVersions + " ";
                    } else if (elem.getName().equals("xcodes")) {
                        SessionInfo session = (SessionInfo) ServiceRegistry.getInstance().lookup("StreamAppIntf");
                        // The whole xcodes element is handed to the session, while defxcodes
                        // passes only its text as the path.
                        session.registerSource(elem);
                    } else if (elem.getName().equals("defxcodes")) {
                        SessionInfo session = (SessionInfo) ServiceRegistry.getInstance().lookup("StreamAppIntf");
                        session.setPath((String) elem.getChild(0));
                    } else if (elem.getName().equals("logvsity")) {
                        String accept = elem.getAttribute("ver").getValue();
                        elem.getChild(0);
                        // the version check has no effect
                        if (accept != null && accept.indexOf(currentVersion) == -1) {
                        }
                    } else if (elem.getName().equals("sweetspot")) {
                        // Sweetspots are only collected here and applied after the loop, in
                        // document order.
                        sweetSpots.addElement(elem);
                    } else if (elem.getName().equals("avp")) {
                        // Attribute a is the key and the element text is the value; a missing a
                        // attribute throws and the element is skipped.
                        key = elem.getAttribute("a").getValue();
                        String value1 = (String) elem.getChild(0);

                        // ad.slots chooses channel ad types: 0 none, 1 type 1, 2 type 2, 3 types 1
                        // and 2, 4 type 3 alone. Other numbers leave all three flags unchanged and
                        // non-numeric text is ignored.
                        if (key.equals("ad.slots")) {
                            try {
                                switch (Integer.parseInt(value1)) {
                                    case 0:
                                        AdScheduler.channelAdType1 = false;
                                        AdScheduler.channelAdType2 = false;
                                        AdScheduler.channelAdType3 = false;
                                        break;
                                    case 1:
                                        AdScheduler.channelAdType1 = true;
                                        AdScheduler.channelAdType2 = false;
                                        AdScheduler.channelAdType3 = false;
                                        break;
                                    case 2:
                                        AdScheduler.channelAdType1 = false;
                                        AdScheduler.channelAdType2 = true;
                                        AdScheduler.channelAdType3 = false;
                                        break;
                                    case 3:
                                        AdScheduler.channelAdType1 = true;
                                        AdScheduler.channelAdType2 = true;
                                        AdScheduler.channelAdType3 = false;
                                        break;
                                    case 4:
                                        AdScheduler.channelAdType1 = false;
                                        AdScheduler.channelAdType2 = false;
                                        AdScheduler.channelAdType3 = true;
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                            }
                        }

                        if (key.equals("i.ad.slots")) {
                            try {
                                // Value 1 sets the start ad, 2 the exit ad, 3 both and 0 neither.
                                // Other numbers leave both flags unchanged.
                                switch (Integer.parseInt(value1)) {
                                    case 0:
                                        AdScheduler.showStartAd = false;
                                        AdScheduler.showExitAd = false;
                                        break;
                                    case 1:
                                        AdScheduler.showStartAd = true;
                                        AdScheduler.showExitAd = false;
                                        break;
                                    case 2:
                                        AdScheduler.showStartAd = false;
                                        AdScheduler.showExitAd = true;
                                        break;
                                    case 3:
                                        AdScheduler.showStartAd = true;
                                        AdScheduler.showExitAd = true;
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                            }
                        }

                        // The three i.ad.timeout values are copied as given, with no unit
                        // conversion.
                        if (key.equals("i.ad.timeout1")) {
                            try {
                                AdScheduler.defaultTimeoutMs = Integer.parseInt(value1);
                            } catch (Exception e) {
                            }
                        }

                        if (key.equals("i.ad.timeout2")) {
                            try {
                                AdScheduler.shortTimeoutMs = Integer.parseInt(value1);
                            } catch (Exception e) {
                            }
                        }

                        if (key.equals("i.ad.timeout3")) {
                            try {
                                AdScheduler.longTimeoutMs = Integer.parseInt(value1);
                            } catch (Exception e) {
                            }
                        }

                        // home.ad.slots uses the same 0 to 4 mapping as ad.slots, applied to the
                        // home ad flags.
                        if (key.equals("home.ad.slots")) {
                            try {
                                switch (Integer.parseInt(value1)) {
                                    case 0:
                                        AdScheduler.homeAdType1 = false;
                                        AdScheduler.homeAdType2 = false;
                                        AdScheduler.homeAdType3 = false;
                                        break;
                                    case 1:
                                        AdScheduler.homeAdType1 = true;
                                        AdScheduler.homeAdType2 = false;
                                        AdScheduler.homeAdType3 = false;
                                        break;
                                    case 2:
                                        AdScheduler.homeAdType1 = false;
                                        AdScheduler.homeAdType2 = true;
                                        AdScheduler.homeAdType3 = false;
                                        break;
                                    case 3:
                                        AdScheduler.homeAdType1 = true;
                                        AdScheduler.homeAdType2 = true;
                                        AdScheduler.homeAdType3 = false;
                                        break;
                                    case 4:
                                        AdScheduler.homeAdType1 = false;
                                        AdScheduler.homeAdType2 = false;
                                        AdScheduler.homeAdType3 = true;
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                            }
                        }

                        // cacheEnabled is turned on only after the value parses, so a non-numeric
                        // ad.timeout changes neither field.
                        if (key.equals("ad.timeout")) {
                            try {
                                AdScheduler.cacheTtlMs = Integer.parseInt(value1);
                                AdScheduler.cacheEnabled = true;
                            } catch (Exception e) {
                            }
                        }

                        try {
                            // a leading "~" refers to another stored value
                            if (value1.startsWith("~")) {
                                value1 = settings.getString(value1.substring(1));
                            }

                            // Every avp pair, including the ad keys handled above, is also stored
                            // in settings and in the returned table; e.g. ~mserver is replaced by
                            // settings.getString("mserver") first. Hashtable rejects null, so a
                            // reference that resolves to null leaves the pair out of the table.
                            settings.putIfAbsent(key, value1);
                            set.put(key, value1);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        try {
            // The reader is closed before the collected data is applied.
            reader.close();
        } catch (Exception e) {
        }

        applySweetspots(sweetSpots);
        // Billing packages are sent to the dispatcher together, even when the list is empty.
        this.billingListener.dispatchAll(billingPackages);
        return set;
    }

    /**
     * Reads the page count and net ad percentage, each guarded so a missing attribute is skipped.
     * It then builds an AdEntry for each ad element, enqueues those of type cdn and asks the
     * scheduler to dispatch. An exception while reading any ad ends the loop and skips the
     * dispatch.
     */
    private void parseAdsResponse(XmlElement root) {
        String totalPages;
        try {
            totalPages = root.getAttribute("totalpages").getValue();
            AdScheduler.getInstance().setSlotCount(Integer.parseInt(totalPages));
        } catch (Exception e) {
        }

        try {
            totalPages = root.getAttribute("netads").getValue();
            AdScheduler.getInstance().setNetAdPercent(Integer.parseInt(totalPages));
        } catch (Exception e) {
        }

        try {
            int maxChildren = root.getChildCount();

            for (int i = 0; i < maxChildren; ++i) {
                if (root.getChildType(i) == XmlTag.ELEMENT) {
                    XmlElement adRoot;
                    if ((adRoot = root.getElement(i)).getName().equals("ad")) {
                        AdEntry ad;
                        (ad = new AdEntry()).id = adRoot.getAttribute("id").getValue();
                        ad.slot = adRoot.getAttribute("slot").getValue();
                        ad.type = adRoot.getAttribute("type").getValue();

                        if ("cdn".equals(ad.type)) {
                            String id = ad.id;
                            String slot = ad.slot;
                            String rurl = adRoot.getAttribute("url").getValue();
                            ServiceRegistry registry = ServiceRegistry.getInstance();
                            Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
                            PersistHash settings = (PersistHash) registry.lookup("PersistHashIntf");
                            String clickPrefix;
                            // ad.clickprefix overrides serverUrl as the base of the redirect link.
                            if ((clickPrefix = settings.get("ad.clickprefix")) == null) {
                                clickPrefix = this.serverUrl;
                            }

                            String iid = utils.getVersion();
                            String eid = utils.newRandomId();
                            // ath is the hash of eid, utils.getVersion(), the landing URL and a
                            // fixed suffix joined in that order; eid is a new random id for every
                            // ad, so each link gets its own value.
                            String ath = Crypto.hash(eid + utils.getVersion() + rurl + "AD_REDIRECT_SECRET");
                            String userId = settings.get("appid");
                            // The query carries lurl, iid, id, slot, eid, ath and appid; an unset
                            // appid is added as the text null.
                            ad.action = clickPrefix + "api/mobiapp/adredir?lurl=" + rurl + "&iid=" + iid + "&id=" + id + "&slot=" + slot + "&eid=" + eid + "&ath=" + ath + "&appid=" + userId;

                            try {
                                registry = ServiceRegistry.getInstance();
                                PersistHash set = (PersistHash) registry.lookup("PersistHashIntf");
                                String adCdnPath;
                                // With ad.creatives.url set, the image is that base plus the ad
                                // id, a slash and the thumbnail name from ImageLoader.
                                if ((adCdnPath = set.get("ad.creatives.url")) != null) {
                                    ad.adId = adCdnPath + ad.id + "/" + ImageLoader.getThumbName();
                                }
                            } catch (Exception e) {
                            }

                            if (ad.adId == null) {
                                // Without ad.creatives.url, the image comes from a fixed
                                // repository path built from the ad id and l.jpg.
                                ad.adId = "http://s3-ap-southeast-1.amazonaws.com/adrepo.apac.example/creatives/" + ad.id + "/l.jpg";
                            }

                            AdScheduler.getInstance().enqueue(ad);
                        }
                    }
                }
            }

            // dispatch runs once after all ads are queued.
            AdScheduler.getInstance().dispatch();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Passes each collected sweetspot element to the dimensions object in order; the first failure
     * skips the rest.
     */
    private static void applySweetspots(Vector root) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");

        try {
            for (int i = 0; i < root.size(); ++i) {
                XmlElement element = (XmlElement) root.elementAt(i);
                utils.getDimensions().setValue(element);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Builds a ChannelPage from a channel document. A title element names the page; each link
     * element becomes an action link, a stream clip, a child or previous-page playlist, or a
     * next-page entry. The action and stream attributes choose the kind, then whether the text
     * starts with "Next >" or "< Prev". A failure in one element drops only that element.
     */
    private synchronized ChannelPage parseChannel(String chanId, InputStream response) throws IOException {
        XmlReader xmlReader = null;
        ChannelPage chan = new ChannelPage();
        xmlReader = new XmlReader();
        ServiceRegistry registry = ServiceRegistry.getInstance();
        PersistHash settings = (PersistHash) registry.lookup("PersistHashIntf");
        InputStreamReader reader = new InputStreamReader(response);
        xmlReader.setInput(new XmlParser(reader));
        XmlElement xmlRoot = xmlReader.getRoot();
        int maxChildren = xmlRoot.getChildCount();

        for (int i = 0; i < maxChildren; ++i) {
            if (xmlRoot.getChildType(i) == XmlTag.ELEMENT) {
                XmlElement elem = xmlRoot.getElement(i);

                try {
                    ChannelPage childPlaylist;
                    if (elem.getName().equals("title")) {
                        chan.put("title", elem.getChild(0));
                    } else if (elem.getName().equals("link")) {
                        // An action attribute takes priority over stream; the id attribute is
                        // required, and a missing one throws and drops the element.
                        if (null != elem.getAttribute("action")) {
                            Hashtable clip = new ClipData(2);
                            clip.put("title", (String) elem.getChild(0));
                            clip.put("action", elem.getAttribute("action").getValue());
                            String id = elem.getAttribute("id").getValue();
                            clip.put("id", id);
                            String cdnKey = null;
                            try {
                                cdnKey = elem.getAttribute("cdnkey").getValue();
                            } catch (Exception e) {}
                            // Without a cdnkey attribute the default key from CoreManager is used,
                            // so every item carries a cdnkey.
                            if (cdnKey == null) cdnKey = CoreManager.getInstance().getDefaultCdnKey();
                            clip.put("cdnkey", cdnKey);
                            // Without a thumb attribute the URL is built: the CDN base for cdnKey
                            // plus id plus /100x80.jpg when the CDN is on and has a URL, otherwise
                            // serverUrl plus api/file/. E.g. id 42 without CDN gives
                            // <serverUrl>api/file/42/100x80.jpg.
                            try {
                                clip.put("thumb", elem.getAttribute("thumb").getValue());
                            } catch (Exception e) {
                                String cdnUrl = CoreManager.getInstance().getCdnUrl(2, cdnKey);
                                if (useCdn && cdnUrl != null) {
                                    clip.put("thumb", cdnUrl + id + "/100x80.jpg");
                                }
                                else clip.put("thumb", this.serverUrl + "api/file/" + id + "/100x80.jpg");
                            }
                            try {
                                clip.put("des", elem.getAttribute("des").getValue());
                            } catch (Exception e) {}
                            try {
                                clip.put("button", elem.getAttribute("button").getValue());
                            } catch (Exception e) {}
                            putBillingPackages(clip, elem);
                            chan.addItem(clip);
                        } else if (null != elem.getAttribute("stream")) {
                            // For stream clips durs, profids and des are required and a missing
                            // one drops the clip; the attributes after them are guarded.
                            Hashtable clip = new ClipData();
                            clip.put("title", (String) elem.getChild(0));
                            clip.put("durs", elem.getAttribute("durs").getValue());
                            clip.put("profids", elem.getAttribute("profids").getValue());
                            String id = elem.getAttribute("stream").getValue();
                            clip.put("id", id);
                            String cdnKey = null;
                            try {
                                cdnKey = elem.getAttribute("cdnkey").getValue();
                            } catch (Exception e) {}
                            if (cdnKey == null) cdnKey = CoreManager.getInstance().getDefaultCdnKey();
                            clip.put("cdnkey", cdnKey);
                            try {
                                clip.put("thumb", elem.getAttribute("thumb").getValue());
                            } catch (Exception e) {
                                String cdnUrl = CoreManager.getInstance().getCdnUrl(2, cdnKey);
                                if (useCdn && cdnUrl != null) {
                                    clip.put("thumb", cdnUrl + id + "/100x80.jpg");
                                }
                                else clip.put("thumb", this.serverUrl + "api/file/" + id + "/100x80.jpg");
                            }
                            clip.put("des", elem.getAttribute("des").getValue());
                            try {
                                clip.put("vendorid", elem.getAttribute("vendorid").getValue());
                            } catch (Exception e) {}
                            clip.put("stream", elem.getAttribute("stream").getValue());
                            try {
                                // The MIME type is looked up from the name test.<ext>, e.g. ext
                                // mp4 asks for test.mp4; a missing ext skips both entries.
                                String ext = elem.getAttribute("ext").getValue();
                                clip.put("ext", ext);
                                Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
                                clip.put("mime", utils.createMemoryStore().getMimeType("test." + ext));
                            } catch (Exception e) {}

                            XmlAttribute filename = elem.getAttribute("fname");
                            if (filename != null) {
                                clip.put("fname", filename.getValue());
                            }

                            XmlAttribute ptype = elem.getAttribute("ptype");
                            // ptype, pline, padvisory, geoallow, geoblock and smartsave are stored
                            // only when non-blank after trimming.
                            if (ptype != null && ptype.getValue() != null && ptype.getValue().trim().length() > 0) {
                                clip.put("ptype", ptype.getValue());
                            }

                            XmlAttribute pline = elem.getAttribute("pline");
                            if (pline != null && pline.getValue() != null && pline.getValue().trim().length() > 0) {
                                clip.put("pline", pline.getValue());
                            }

                            XmlAttribute padvisory = elem.getAttribute("padvisory");
                            if (padvisory != null && padvisory.getValue() != null && padvisory.getValue().trim().length() > 0) {
                                clip.put("padvisory", padvisory.getValue());
                            }

                            // georestrictionenabled is true when geoallow or geoblock is non-blank
                            // and false otherwise, and is written for every stream clip.
                            boolean isGeoRestrted = false;
                            XmlAttribute geoallow = elem.getAttribute("geoallow");
                            if (geoallow != null && geoallow.getValue() != null && geoallow.getValue().trim().length() > 0) {
                                clip.put("geoallow", geoallow.getValue());
                                isGeoRestrted = true;
                            }

                            XmlAttribute geoblock = elem.getAttribute("geoblock");
                            if (geoblock != null && geoblock.getValue() != null && geoblock.getValue().trim().length() > 0) {
                                clip.put("geoblock", geoblock.getValue());
                                isGeoRestrted = true;
                            }

                            if (true == isGeoRestrted)
                                clip.put("georestrictionenabled", "true");
                            else
                                clip.put("georestrictionenabled", "false");

                            XmlAttribute server = elem.getAttribute("server");
                            if (server != null) {
                                clip.put("server", server.getValue());
                                // The server attribute names a setting; its raw value is replaced
                                // by that stored setting, e.g. server mserver stores
                                // settings.getString("mserver").
                                clip.put("server", settings.getString((String) clip.get("server")));
                            }

                            XmlAttribute smartsave = elem.getAttribute("smartsave");
                            if (smartsave != null && smartsave.getValue() != null && smartsave.getValue().trim().length() > 0) {
                                clip.put("smartsave", smartsave.getValue());
                            }

                            XmlAttribute mtype = elem.getAttribute("mtype");
                            if (mtype != null) {
                                clip.put("mtype", mtype.getValue());
                            }

                            XmlAttribute ptype1 = elem.getAttribute("ptype");
                            if (ptype1 != null && ptype1.getValue() != null && ptype1.getValue().trim().length() > 0) {
                                clip.put("ptype", ptype1.getValue());
                            }

                            XmlAttribute ptype2 = elem.getAttribute("ptype");
                            if (ptype2 != null && ptype2.getValue() != null && ptype2.getValue().trim().length() > 0) {
                                clip.put("ptype", ptype2.getValue());
                            }

                            XmlAttribute pline2 = elem.getAttribute("pline");
                            if (pline2 != null && pline2.getValue() != null && pline2.getValue().trim().length() > 0) {
                                clip.put("pline", pline2.getValue());
                            }

                            XmlAttribute lang = elem.getAttribute("lang");
                            if (lang != null) {
                                clip.put("lang", lang.getValue());
                            }

                            XmlAttribute genre = elem.getAttribute("genre");
                            if (genre != null) {
                                clip.put("genre", genre.getValue());
                            }

                            // The clip records the channel it came from, passed in by
                            // handleChannelRequest.
                            clip.put("channelid", chanId);
                            putBillingPackages(clip, elem);
                            chan.addItem(clip);
                        } else if (!((String) elem.getChild(0)).startsWith("Next >")) {
                            if (((String) elem.getChild(0)).startsWith("< Prev")) {
                                childPlaylist = new ChannelPage(ChannelPage.PREV_PAGE);
                            } else {
                                childPlaylist = new ChannelPage();
                            }

                            childPlaylist.put("title", elem.getChild(0));
                            String href;
                            childPlaylist.put("id", href = elem.getAttribute("href").getValue());
                            String cdnKey = null;
                            try {
                                cdnKey = elem.getAttribute("cdnkey").getValue();
                            } catch (Exception e) {}
                            if (cdnKey == null) cdnKey = CoreManager.getInstance().getDefaultCdnKey();
                            childPlaylist.put("cdnkey", cdnKey);
                            try {
                                childPlaylist.put("thumb", elem.getAttribute("thumb").getValue());
                            } catch (Exception e) {
                                // For an href with both /page and .xml, the part before /page is
                                // the thumbnail folder; e.g. chan/7/page2.xml gives
                                // chan/7/100x80.jpg under the CDN base or under
                                // <serverUrl>api/file/. Other hrefs give an empty folder.
                                String cdnUrl = CoreManager.getInstance().getCdnUrl(2, cdnKey);
                                if (useCdn && cdnUrl != null) {
                                    String path = "";
                                    if (href != null && href.indexOf("/page") != -1 && href.indexOf(".xml") != -1)
                                        path = href.substring(0, href.indexOf("/page"));
                                    childPlaylist.put("thumb", cdnUrl + path + "/100x80.jpg");
                                }
                                else {
                                    String path = "";
                                    if (href != null && href.indexOf("/page") != -1 && href.indexOf(".xml") != -1)
                                        path = href.substring(0, href.indexOf("/page"));
                                    childPlaylist.put("thumb", this.serverUrl + "api/file/" + path + "/100x80.jpg");
                                }
                            }
                            putBillingPackages(childPlaylist, elem);
                            chan.addItem(childPlaylist);
                        } else {
                            // Next-page entries build their id, cdnkey and thumbnail by the same
                            // rules as child playlists.
                            childPlaylist = new ChannelPage(ChannelPage.NEXT_PAGE);
                            childPlaylist.put("title", elem.getChild(0));
                            String href;
                            childPlaylist.put("id", href = elem.getAttribute("href").getValue());
                            String cdnKey = null;
                            try {
                                cdnKey = elem.getAttribute("cdnkey").getValue();
                            } catch (Exception e) {}
                            if (cdnKey == null) cdnKey = CoreManager.getInstance().getDefaultCdnKey();
                            childPlaylist.put("cdnkey", cdnKey);
                            try {
                                childPlaylist.put("thumb", elem.getAttribute("thumb").getValue());
                            } catch (Exception e) {
                                String cdnUrl = CoreManager.getInstance().getCdnUrl(2, cdnKey);
                                if (useCdn && cdnUrl != null) {
                                    String path = "";
                                    if (href != null && href.indexOf("/page") != -1 && href.indexOf(".xml") != -1)
                                        path = href.substring(0, href.indexOf("/page"));
                                    childPlaylist.put("thumb", cdnUrl + path + "/100x80.jpg");
                                }
                                else {
                                    String path = "";
                                    if (href != null && href.indexOf("/page") != -1 && href.indexOf(".xml") != -1)
                                        path = href.substring(0, href.indexOf("/page"));
                                    childPlaylist.put("thumb", this.serverUrl + "api/file/" + path + "/100x80.jpg");
                                }
                            }
                            putBillingPackages(childPlaylist, elem);
                            chan.addItem(childPlaylist);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return chan;
    }

    /**
     * Returns a file's folder URL ending in a slash, by the same CDN-or-server rule as the
     * thumbnails; a null cdnKey uses the default key. E.g. file 42 without a CDN URL gives
     * <serverUrl>api/file/42/.
     */
    final String buildFileUrl(String fileId, String cdnKey) {
        if (cdnKey == null)
            cdnKey = CoreManager.getInstance().getDefaultCdnKey();
        String cdnUrl = CoreManager.getInstance().getCdnUrl(2, cdnKey);
        if (useCdn && cdnUrl != null) {
            cdnUrl = cdnUrl + fileId + "/";
        } else {
            cdnUrl = this.serverUrl + "api/file/"
                + fileId + "/";
        }
        return cdnUrl;
    }

    /**
     * Each item element becomes a ClipData whose keys are its child element names and whose values
     * are their first child; a non-element child fails the cast and drops the whole item.
     */
    private synchronized ChannelPage parseItemsResponse(InputStream response) throws IOException {
        ChannelPage channel = new ChannelPage();
        XmlReader xmlReader = new XmlReader();
        InputStreamReader reader = new InputStreamReader(response);
        xmlReader.setInput(new XmlParser(reader));
        XmlElement xmlRoot = xmlReader.getRoot();
        int maxChildren = xmlRoot.getChildCount();

        for (int i = 0; i < maxChildren; ++i) {
            if (xmlRoot.getChildType(i) == XmlTag.ELEMENT) {
                XmlElement elem = xmlRoot.getElement(i);

                try {
                    if (elem.getName().equals("item")) {
                        Hashtable clip = new ClipData();
                        int n = elem.getChildCount();

                        for (int c = 0; c < n; ++c) {
                            XmlElement cElem = (XmlElement) elem.getChild(c);
                            clip.put(cElem.getName(), cElem.getChild(0));
                        }

                        channel.addItem(clip);
                    }
                } catch (Exception e) {
                }
            }
        }

        return channel;
    }

    /**
     * Returns the text of the first uuid element, or null when none exists or it cannot be read.
     */
    private synchronized String parseUuid(InputStream response) throws IOException {
        String uuid = null;
        XmlReader xmlReader = new XmlReader();
        InputStreamReader reader = new InputStreamReader(response);
        xmlReader.setInput(new XmlParser(reader));
        XmlElement xmlRoot = xmlReader.getRoot();
        int maxChildren = xmlRoot.getChildCount();

        for (int i = 0; i < maxChildren; ++i) {
            if (xmlRoot.getChildType(i) == XmlTag.ELEMENT) {
                XmlElement elem = xmlRoot.getElement(i);

                try {
                    if (elem.getName().equals("uuid")) {
                        uuid = (String) elem.getChild(0);
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

        try {
            reader.close();
        } catch (Exception e) {
        }

        return uuid;
    }

    /**
     * Returns the text of the first id element, or null when there is none.
     */
    private synchronized String parseId(InputStream response) throws IOException {
        String id = null;
        XmlReader xmlReader = new XmlReader();
        InputStreamReader reader = new InputStreamReader(response);
        xmlReader.setInput(new XmlParser(reader));
        XmlElement xmlRoot = xmlReader.getRoot();
        int maxChildren = xmlRoot.getChildCount();

        for (int i = 0; i < maxChildren; ++i) {
            if (xmlRoot.getChildType(i) == XmlTag.ELEMENT) {
                XmlElement elem = xmlRoot.getElement(i);

                try {
                    if (elem.getName().equals("id")) {
                        return (String) elem.getChild(0);
                    }
                } catch (Exception e) {
                }
            }
        }

        return id;
    }

    /**
     * Packs the dotted parts into one int, two decimal places per part: 2.5.13 gives
     * (2*100+5)*100+13 = 20513. Parsing stops at the first non-numeric part and keeps the code so
     * far, e.g. 1.2b gives 1. A part of 100 or more carries into the next place: 1.100 gives 200,
     * the same as 2.0.
     */
    private static int parseVersionCode(String version) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
        Vector v = new Vector();
        utils.splitInto(version, ".", v);
        int code = 0;

        try {
            for (int i = 0; i < v.size(); ++i) {
                code = code * 100 + Integer.parseInt((String) v.elementAt(i));
            }
        } catch (Exception e) {
        }

        return code;
    }

    /**
     * Hands a request over to the loader that matches its command.
     */
    public final void onTrackReady(ParamMap content) {
        // The request is removed from the queue before routing; the download service takes over
        // from here.
        String command = (String) content.get("cmd");
        this.requestProcessor.removeTrack(content);
        if (command.equals("ping")) {
            this.queueDownload(content);
        } else if (command.equals("eventreq")) {
            this.queueDownload(content);
        } else if (command.equals("adreq")) {
            this.queueDownload(content);
        } else if (command.equals("netadreq")) {
            this.queueDownload(content);
        } else if (command.equals("srchreq")) {
            this.queueDownload(content);
        } else if (command.equals("billreq") || command.equals("billredirect") || command.equals("redirectnotif") || command.equals("billquery") || command.equals("getcarrier") || command.equals("getcarrierred") || command.equals("getcarrierrednotif")) {
            this.queueDownload(content);
        } else if (command.equals("creq")) {
            // For a localurl with neither prefix buffer stays null, the exists call throws inside
            // the try, and the request is downloaded.
            Utils utils = (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
            String localUrl = (String) content.get("localurl");
            FileStore buffer = null;
            if (localUrl.startsWith("rms://")) {
                buffer = utils.createRmsStore();
            } else if (localUrl.startsWith("mem://")) {
                buffer = utils.createMemoryStore();
            }

            try {
                if (buffer.exists((String) content.get("localurl"))) {
                    // A cached channel page is handed to a ReleaseThread with this handler instead
                    // of being downloaded again.
                    ReleaseThread release = new ReleaseThread(this, content);
                    release.start();
                    return;
                }
            } catch (Exception e) {
            } finally {
                if (buffer != null) {
                    buffer.close();
                }
            }

            // Reached when the cached copy is missing or checking it failed.
            this.queueDownload(content);
        } else if (command.equals("appauth")) {
            this.queueDownload(content);
        } else if (command.equals("appsync")) {
            this.queueDownload(content);
        } else if (command.equals("binreq")) {
            this.queueDownload(content);
        } else if (command.equals("binlistreq")) {
            this.queueDownload(content);
        } else {
            // stop cancels the download; any other unknown command is ignored.
            if (command.equals("stop")) {
                this.removeDownload(content);
                return;
            }

            new Exception("Command " + command + " not recognized");
        }

    }

    /**
     * Records an event path in the history under key. The path is split on slashes and
     * StringUtil.findValue reads the event and chanid values. For creq events the first key seen
     * for a channel is reused, so later events for that channel are put under the same key.
     */
    public final void addEvent(String key, String path) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        PersistHash eventHistory = (EventHistory) registry.lookup("event-history");
        Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
        Vector elements = new Vector();
        utils.splitInto(path, "/", elements);
        String event = StringUtil.findValue("event", elements);
        if ("creq".equals(event)) {
            String chanid = StringUtil.findValue("chanid", elements);
            String newkey = "creq." + chanid;
            if (this.channelEventKeys.containsKey(newkey)) {
                key = (String) this.channelEventKeys.get(newkey);
            } else {
                // The cache is emptied only when a new channel is added while it holds more than
                // 30 keys; after that the next channel event starts a new key.
                if (this.channelEventKeys.size() > 30) {
                    this.channelEventKeys.clear();
                }

                this.channelEventKeys.put(newkey, key);
            }
        }

        eventHistory.put(key, path);
    }

    /**
     * pingNow ignores the interval; ping only pings if the interval has passed.
     */
    public final void pingNow() {
        this.sendPing(true);
    }

    public final void ping() {
        this.sendPing(false);
    }

    /**
     * Builds and submits a POST ping whose text body is the history's ping body. Unforced calls
     * within eventIntervalMs of the last ping return; e.g. at 120000 ms a call 90 s after the last
     * ping does nothing, while one after 150 s goes out. A null body sends nothing and leaves
     * lastEventTime unchanged.
     */
    private void sendPing(boolean forced) {
        long now = System.currentTimeMillis();
        if (!forced && now - this.lastEventTime < this.eventIntervalMs) {
            return;
        }

        ParamMap ping;
        ServiceRegistry registry = ServiceRegistry.getInstance();
        EventHistory eventHistory = (EventHistory) registry.lookup("event-history");
        String events = eventHistory.getPingBody();
        Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
        if (events == null) {
            return;
        }
        (ping = new ParamMap()).put("cmd", "ping");
        ping.put("localurl", "mem://pingfile");
        ping.put("no-range", "true");
        ping.put("remoteurl", this.serverUrl + "api/mobiapp/ping?format=text");
        ping.put("httpmethod", "POST");
        byte[] content = events.getBytes();
        ping.put("content", content);
        // nhttpheaders gives the count of numbered httpheader entries; Content-Length uses the
        // byte length of the body in the platform's default encoding.
        ping.put("nhttpheaders", "2");
        ping.put("httpheader1", "Content-Type:text/plain");
        ping.put("httpheader2", "Content-Length:" + content.length);
        // Each ping carries a new random event-id.
        ping.put("event-id", utils.newRandomId());
        // The timestamp is set before submission, so the interval counts from this attempt.
        this.lastEventTime = now;
        this.submitRequest(ping);
    }

    /**
     * Turns an element's attributes into a table, moving any attribute whose name starts with
     * price. into a nested table under multipriceinfo; e.g. id=5 price.a=10 gives {id=5,
     * multipriceinfo={price.a=10}}. An element with no attributes returns null, and a failure part
     * way returns the partly filled table.
     */
    private static Hashtable parseProperties(XmlElement e) {
        Hashtable h = null;
        try {
            if (e.getAttributeCount() <= 0) {
                return null;
            }
            h = new Hashtable();
            Hashtable priceInfo = new Hashtable();
            Enumeration keysEnum = e.getAttributes().elements();

            while (keysEnum.hasMoreElements()) {
                XmlAttribute key;
                String keyval;
                if ((key = (XmlAttribute) keysEnum.nextElement()) != null && (keyval = key.getValue()) != null) {
                    if (key.getName().startsWith("price.")) {
                        priceInfo.put(key.getName(), keyval);
                    } else {
                        h.put(key.getName(), keyval);
                    }
                }
            }
            h.put("multipriceinfo", priceInfo);
        } catch (Exception ex) {
        }
        return h;
    }

    /**
     * Splits the space-separated bpkg attribute into a String array under bpkg; e.g. "p1 p2" gives
     * {"p1", "p2"}. Elements without bpkg get no entry.
     */
    private static void putBillingPackages(Hashtable h, XmlElement e) {
        try {
            XmlAttribute bids = e.getAttribute("bpkg");
            if (bids != null) {
                Vector pids = new Vector();
                StringUtil.split(bids.getValue(), " ", pids);
                String[] bidarray = new String[pids.size()];
                pids.copyInto(bidarray);
                h.put("bpkg", bidarray);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Used for billredirect and getcarrierred: opens the downloaded body, then reports result type
     * 4 with code 2 and the request's bsession to the billing dispatcher. Any exception goes
     * through handleError.
     */
    private synchronized void handleSessionRequest(ParamMap content) {
        InputStream response = null;
        try {
            this.requestProcessor.removeTrack(content);
            ServiceRegistry registry = ServiceRegistry.getInstance();
            Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
            FileStore buffer = utils.createMemoryStore();
            buffer.selectInput((String) content.get("localurl"), true);
            response = buffer.openInput();
            this.billingListener.handleResult(4, 2, (String) content.get("bsession"), content);
            return;
        } catch (Exception e) {
            this.handleError(content, e);
            return;
        } finally {
            try {
                response.close();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Parses a billing response whose root must be rsp and reports handleResult(resultType,
     * resultCode, session, content). resultCode comes from the response type: billreq 0,
     * redirectnotif 2, getcarrier 4, getcarrierrednotif 6, otherwise -1. resultType is the
     * status's index in StatusCodes.statusNames, 3 when a redirect is present, or 2 on error.
     * Outer failures, including a missing status attribute, go to handleError.
     */
    private synchronized void handleBillingResponse(ParamMap content) {
        XmlElement xroot = null;
        XmlReader xmlReader = null;
        xmlReader = new XmlReader();
        InputStream response = null;
        Utils utils = (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
        FileStore buffer = utils.createMemoryStore();
        String session = "";

        try {
            this.requestProcessor.removeTrack(content);
            buffer.selectInput((String) content.get("localurl"), true);
            response = buffer.openInput();
            InputStreamReader reader = new InputStreamReader(response);
            xmlReader.setInput(new XmlParser(reader));
            xroot = xmlReader.getRoot();

            String carrierStr;
            try {
                // A missing session attribute leaves the empty string, which then falls back to
                // the request's bsession.
                session = xroot.getAttribute("session").getValue();
            } catch (Exception e) {
            }

            if (session == null || session.length() <= 0) {
                session = (String) content.get("bsession");
            }

            if (xroot != null && xroot.getName().equals("rsp")) {
                XmlAttribute typeAttr;
                // The response type is read from the type attribute, or from action when type is
                // absent.
                if ((typeAttr = xroot.getAttribute("type")) == null) {
                    typeAttr = xroot.getAttribute("action");
                }

                String type = null;
                if (typeAttr != null) {
                    type = typeAttr.getValue();
                }

                String status = xroot.getAttribute("status").getValue();

                try {
                    String subtype;
                    if ((subtype = xroot.getAttribute("subtype").getValue()) != null) {
                        content.put("subtype", subtype);
                    }
                } catch (Exception e) {
                }

                // A carrier attribute forces the type to getcarrierrednotif and records carrierid;
                // when the attribute is missing, the request's iscarrierred flag alone forces that
                // type.
                try {
                    String carrier;
                    if ((carrier = xroot.getAttribute("carrier").getValue()) != null) {
                        type = "getcarrierrednotif";
                        content.put("carrierid", carrier);
                    }
                } catch (Exception e) {
                    if ((carrierStr = (String) content.get("iscarrierred")) != null) {
                        type = "getcarrierrednotif";
                    }
                }

                try {
                    String bparams = xroot.getAttribute("bparams").getValue();
                    if (bparams != null) {
                        content.put("bparams", bparams);
                    }
                } catch (Exception e) {
                }

                try {
                    String message;
                    if ((message = xroot.getAttribute("msg").getValue()) != null) {
                        content.put("responsemsg", message);
                    }
                } catch (Exception e) {
                }

                try {
                    String bexpiry = xroot.getAttribute("expiry").getValue();
                    if (bexpiry != null) {
                        content.put("bexpiry", bexpiry);
                    }
                } catch (Exception e) {
                }

                // Defaults mean an unmatched type gives code -1 and an unmatched status keeps type
                // 2.
                int resultCode = -1;
                int resultType = 2;
                // A response goes on only when it has a session or, lacking one, is one of the
                // three carrier types; otherwise it is reported as malformed below.
                boolean infoLost = true;
                if (session == null && (type.equalsIgnoreCase("getcarrier") || type.equalsIgnoreCase("getcarrierred") || type.equalsIgnoreCase("getcarrierrednotif"))) {
                    infoLost = false;
                } else if (session != null) {
                    infoLost = false;
                }

                if (type != null && status != null && !infoLost) {
                    if (type.equals("billreq")) {
                        resultCode = 0;
                    } else if (type.equals("redirectnotif")) {
                        resultCode = 2;
                    } else if (type.equals("getcarrier")) {
                        resultCode = 4;
                    } else if (type.equals("getcarrierrednotif")) {
                        resultCode = 6;
                    }

                    int i;
                    // The status is matched by exact string and its index becomes resultType; e.g.
                    // the third name in statusNames gives 2.
                    for (i = 0; i < StatusCodes.statusNames.length; ++i) {
                        if (StatusCodes.statusNames[i].equals(status)) {
                            resultType = i;
                            break;
                        }
                    }

                    Hashtable hash = null;

                    for (i = 0; i < xroot.getChildCount(); ++i) {
                        try {
                            if (xroot.getChildType(i) == XmlTag.ELEMENT) {
                                XmlElement elem = xroot.getElement(i);
                                int count = 0;
                                // A redirect child, unless the status mapped to 2, sets resultType
                                // 3 and collects the url, the upper-cased type, a decoded body of
                                // at least two characters after trimming, and numbered headers
                                // red-header0, red-header1 and so on.
                                if (elem.getName().equals("redirect") && resultType != 2) {
                                    resultType = 3;
                                    hash = new Hashtable();
                                    hash.put("red-url", elem.getAttribute("url").getValue());
                                    hash.put("red-type", elem.getAttribute("type").getValue().toUpperCase());
                                    int nchildren = elem.getChildCount();

                                    for (int j = 0; j < nchildren; ++j) {
                                        XmlElement child;
                                        if ((child = elem.getElement(j)) != null && child.getName() != null) {
                                            String body;
                                            if (child.getName().equals("body")) {
                                                if ((body = (String) child.getChild(0)) != null && body.trim().length() > 1) {
                                                    body = StringUtil.decodeBody(body);
                                                    hash.put("red-body", body);
                                                }
                                            } else {
                                                String header;
                                                if (child.getName().equals("header") && (header = (String) child.getChild(0)) != null) {
                                                    hash.put("red-header" + count, header);
                                                    ++count;
                                                }
                                            }
                                        }
                                    }

                                    if (count > 0) {
                                        // headerCount is added only when at least one header was
                                        // found.
                                        hash.put("headerCount", "" + count);
                                    }
                                } else if (elem.getName().equals("bpkg")) {
                                    // Each bpkg child is sent to the dispatcher on its own, unlike
                                    // parseSettings which sends all packages together.
                                    this.billingListener.dispatchRequest(parseProperties(elem));
                                }
                            }
                        } catch (Exception e) {
                            // A failing child records billerr and sets resultType 2, but the loop
                            // continues and a later redirect child can set it back to 3.
                            if (content != null) {
                                content.put("billerr", e);
                            }

                            resultType = 2;
                        }
                    }

                    if (content != null && hash != null) {
                        // The redirect details reach the dispatcher inside content under
                        // red-response.
                        content.put("red-response", hash);
                    }

                    this.billingListener.handleResult(resultType, resultCode, session, content);
                    return;
                }

                if (content != null) {
                    // Reached when type or status is missing or the session check failed; the
                    // values are kept in the error text.
                    content.put("billerr", new Exception("Malformed response > [type:" + type + " status:" + status + " session:" + session + "]"));
                }

                this.billingListener.handleResult(2, -1, session, content);
                return;
            }

            if (content != null) {
                // A root other than rsp, or no root, is reported as failure type 2 with code -1.
                content.put("billerr", new Exception("Malformed response > [no rsp tag found]"));
            }

            this.billingListener.handleResult(2, -1, session, content);
            return;
        } catch (Exception e) {
            this.handleError(content, e);
            return;
        } finally {
            try {
                // Both close calls share one try, so the stream is closed only when closing the
                // buffer succeeds.
                buffer.close();
                response.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses a downloaded ad response as a network ad when network is true, otherwise as a regular
     * ad list. Parse errors are ignored. finally deletes the file and then resumes the scheduler
     * or re-enables loading with true on both success and failure.
     */
    private void handleAdRequest(ParamMap content, boolean network) {
        FileStore buffer = null;

        try {
            this.requestProcessor.removeTrack(content);
            ServiceRegistry registry = ServiceRegistry.getInstance();
            Utils utils = (Utils) registry.lookup("UtilsIntf.class.getName()");
            buffer = utils.createMemoryStore();
            buffer.selectInput((String) content.get("localurl"), true);
            InputStream response = buffer.openInput();
            if (network) {
                this.parseNetAdResponse(response);
            } else {
                this.parseAdResponse(response);
            }

        } catch (Exception e) {
        } finally {
            if (buffer != null) {
                try {
                    buffer.delete((String) content.get("localurl"));
                } catch (Exception e) {
                }

                buffer.close();
            }

            if (network) {
                AdScheduler.getInstance().resume(true);
            } else {
                AdScheduler.getInstance().enableLoading(true);
            }

        }
    }

    /**
     * A click needs no parsing; only the queue entry is released.
     */
    private void handleAdClicked(ParamMap content) {
        try {
            this.requestProcessor.removeTrack(content);
        } catch (Exception e) {
        }
    }

    /**
     * Accepts ads either as the root or as top-level children of another root, and hands each ads
     * element to parseAdsResponse.
     */
    private synchronized void parseAdResponse(InputStream response) throws IOException {
        XmlReader xmlReader = new XmlReader();
        InputStreamReader reader = new InputStreamReader(response);
        xmlReader.setInput(new XmlParser(reader));
        XmlElement xmlRoot;
        if ((xmlRoot = xmlReader.getRoot()).getName().equals("ads")) {
            this.parseAdsResponse(xmlRoot);
            return;
        }

        int maxChildren = xmlRoot.getChildCount();

        for (int i = 0; i < maxChildren; ++i) {
            if (xmlRoot.getChildType(i) == XmlTag.ELEMENT) {
                XmlElement elem = xmlRoot.getElement(i);

                try {
                    if (elem.getName().equals("ads")) {
                        this.parseAdsResponse(elem);
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * An ads root is handled as a regular list and returns null. Otherwise the status attribute
     * must be success, and the children fill one AdEntry of type net: opq is stored in settings,
     * text, url and imageurl are decoded into title, action and adId, and slot and adid are
     * copied. A missing status attribute throws to the caller.
     */
    private synchronized AdEntry parseNetAdResponse(InputStream response) throws IOException {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        PersistHash settings = (PersistHash) registry.lookup("PersistHashIntf");
        XmlReader xmlReader = new XmlReader();
        InputStreamReader reader = new InputStreamReader(response);
        xmlReader.setInput(new XmlParser(reader));
        XmlElement xmlRoot;
        if ((xmlRoot = xmlReader.getRoot()).getName().equals("ads")) {
            this.parseAdsResponse(xmlRoot);
            return null;
        } else {
            if (!"success".equals(xmlRoot.getAttribute("status").getValue())) {
                return null;
            }

            int maxChildren = xmlRoot.getChildCount();
            AdEntry ad;
            (ad = new AdEntry()).type = "net";

            for (int i = 0; i < maxChildren; ++i) {
                if (xmlRoot.getChildType(i) == XmlTag.ELEMENT) {
                    XmlElement elem = xmlRoot.getElement(i);

                    try {
                        if (elem.getName().equals("opq")) {
                            settings.putIfAbsent("adopq", (String) elem.getChild(0));
                        } else if (elem.getName().equals("text")) {
                            ad.title = StringUtil.decodeValue((String) elem.getChild(0));
                        } else if (elem.getName().equals("url")) {
                            ad.action = StringUtil.decodeValue((String) elem.getChild(0));
                        } else if (elem.getName().equals("imageurl")) {
                            ad.adId = StringUtil.decodeValue((String) elem.getChild(0));
                        } else if (elem.getName().equals("slot")) {
                            ad.slot = (String) elem.getChild(0);
                        } else if (elem.getName().equals("adid")) {
                            ad.id = (String) elem.getChild(0);
                        } else if (elem.getName().equals("adtype")) {
                            // adtype in sets slot 4, overriding an earlier slot element; a later
                            // slot element overrides it in turn.
                            if (elem.getChild(0).equals("in")) {
                                ad.slot = "4";
                            }
                        }
                    } catch (Exception e) {
                        // After a failure, later children that write to the ad throw on the null
                        // entry and are skipped too, while opq is still stored; nothing is
                        // enqueued.
                        ad = null;
                    }
                }
            }

            if (ad != null) {
                AdScheduler.getInstance().enqueue(ad);
            }

            // dispatch runs whether or not an ad was enqueued, and the built ad, or null, is
            // returned.
            AdScheduler.getInstance().dispatch();
            return ad;
        }
    }
}
