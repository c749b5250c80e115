/*
 * Interface for a sized, positioned element with width, height, x, y, a value object and a reset.
 */
package unnamed;

public interface Dimensions {
	void setWidth(int paramInt);

	void setHeight(int paramInt);

	int getWidth();

	void setValue(Object paramObject);

	void setX(int paramInt);

	void setY(int paramInt);

	int getHeight();

	void reset();
}
