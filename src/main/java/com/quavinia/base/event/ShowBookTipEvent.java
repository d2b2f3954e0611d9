package com.quavinia.base.event;

import com.quavinia.base.bean.BookVod;

/**
 * A booked programme starts now: the reminder is shown.
 */
public class ShowBookTipEvent {

    private BookVod bookVod;

    public ShowBookTipEvent(BookVod bookVod) {
        this.bookVod = bookVod;
    }

    public BookVod getBookVod() {
        return bookVod;
    }
}
