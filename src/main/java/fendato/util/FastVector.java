package fendato.util;

import java.util.Vector;

/**
 * This class offers fast access to the data within its vector.
 * It reads the element array directly and skips the check of
 * the index against the size of the vector.
 */

public final class FastVector extends Vector {
    /**
     * Constructs an empty vector with the default size.
     */
    public FastVector() {
	super();
    }

    /**
     * Constructs an empty vector with the specified initial capacity.
     * @param initialCapacity  the initial capacity of the vector
     */
    public FastVector(int initialCapacity) {
	super(initialCapacity);
    }

    /**
     * Returns the component at the specified index.  This method
     * does not check the index against the size of the vector.
     * It is the caller's responsibility to ensure that the specified index
     * is within a valid range.
     *
     * @param  index  an index into this vector
     * @return  the component at the specified index
     */
    public synchronized Object elementAt(int index) {
	// This reads the backing array directly. An index between size() and capacity does not throw.
	// Past capacity, an ArrayIndexOutOfBoundsException is raised instead of Vector's usual check.
	return elementData[index];
    }

    /**
     * Returns the component at the specified index.  This method
     * does not check the index against the size of the vector.
     * It is the caller's responsibility to ensure that the specified index
     * is within a valid range.
     *
     * @param  index  an index into this vector
     * @return  the component at the specified index
     */
    public synchronized Object get(int index) {
	// get follows the same unchecked rule, and List callers use it.
	return elementData[index];
    }
}
