/*
 * A LinkedList that holds at most capacity elements, dropping the oldest from the head whenever an
 * append would overflow it. Growth goes through add, which addLast, offer, offerLast and push all
 * call. addFirst and offerFirst throw, and so does addAll at any index other than the current
 * size. It is not thread-safe.
 */
package app.log;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 定容双链表
 *
 * desc: 线程不安全
 *
 */
public final class BoundedLinkedList<E> extends LinkedList<E> {
    public final int capacity;

    public BoundedLinkedList(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(E element) {
        // Evicting the head first keeps size at capacity after the append: with capacity 3 and
        // [a,b,c], add(d) gives [b,c,d].
        if (size() == capacity) {
            removeFirst();
        }
        return super.add(element);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        int size = c.size();
        // When c alone is larger than capacity, only its last capacity elements are kept: with
        // capacity 3 and c = [1,2,3,4,5], 1 and 2 are dropped, leaving [3,4,5].
        if (size > capacity) {
            LinkedList<E> list = new LinkedList<>(c);
            for (int i = 0; i < (size - capacity); i++)
                list.removeFirst();
            c = list;
        }
        // As many head elements are then removed as the combined size overflows: 2 held plus 3
        // incoming with capacity 3 removes the first 2.
        int total = size() + c.size();
        int exceeded = total - capacity;
        if (exceeded > 0) {
            removeRange(0, exceeded);
        }
        return super.addAll(c);
    }

    @Override
    public void addFirst(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addLast(E e) {
        add(e);
    }

    @Override
    public boolean offer(E e) {
        return add(e);
    }

    @Override
    public boolean offerFirst(E e) {
        addFirst(e);
        return true;
    }

    @Override
    public boolean offerLast(E e) {
        return add(e);
    }

    @Override
    public void push(E e) {
        add(e);
    }

    @Override
    public String toString() {
        // Joins each element's toString with no separator or brackets.
        StringBuilder builder = new StringBuilder();
        for (Iterator<E> iter = this.iterator(); iter.hasNext(); ) {
            E element = iter.next();
            builder.append(element.toString());
        }
        return builder.toString();
    }

    @Override
    public void add(int index, E element) {
        if (size() == capacity)
            removeFirst();
        super.add(index, element);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        // Any index other than the current size throws, so elements can only go at the tail.
        if (index != size())
            throw new UnsupportedOperationException();
        return super.addAll(index, c);
    }
}
