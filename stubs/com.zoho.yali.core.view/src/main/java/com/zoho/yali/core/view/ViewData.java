package com.zoho.yali.core.view;

/** Stand-in for the view framework's data of a view. */
public class ViewData<T> {

    private final T data;
    private boolean empty;

    public ViewData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** Sets whether the data is empty; returns this. */
    public ViewData<T> isEmpty(boolean empty) {
        this.empty = empty;
        return this;
    }
}
