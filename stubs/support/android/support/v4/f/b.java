/*
 * Stand-in for the support library's ArraySet under the short name that the app's code imports.
 * The served ArraySet is final, so this Set hands each call on to one.
 */
package android.support.v4.f;

import android.support.v4.util.ArraySet;

import java.util.AbstractSet;
import java.util.Iterator;

public class b<E> extends AbstractSet<E> {

    private final ArraySet<E> mSet = new ArraySet<>();

    @Override
    public boolean add(E e) {
        return mSet.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return mSet.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return mSet.remove(o);
    }

    @Override
    public Iterator<E> iterator() {
        return mSet.iterator();
    }

    @Override
    public int size() {
        return mSet.size();
    }
}
