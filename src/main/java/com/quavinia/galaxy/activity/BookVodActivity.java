/*
 * Shows a booking tip for the static pendingBook over this activity's root view, about 500 ms
 * after onStart, through the shared application handler. That delayed runnable builds the
 * BookTipWindow and wires its action listener to finish the activity. onNewIntent reuses the
 * window to show whatever pendingBook holds at that time. Each showing is reported through
 * UMHelper, and pause and resume go to MobclickAgent. Nothing in this class fills pendingBook.
 */
package com.quavinia.galaxy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.dami.tv.R;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.BookVod;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.galaxy.popup.BookTipWindow;
import com.umeng.analytics.MobclickAgent;

public class BookVodActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by all instances. It is read in onStart, in onNewIntent and again
     * inside the delayed runnables, so a change made before a runnable runs changes what is shown.
     */
    public static BookVod pendingBook;
    private BookTipWindow bookTipWindow;

    private View rootView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        rootView  = findViewById(R.id.rootView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only re-shows a tip made by an earlier onStart; if that delayed runnable has not run
        // yet, bookTipWindow is null and nothing is shown.
        if(pendingBook == null) return;
        BaseApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(bookTipWindow != null){
                    bookTipWindow.showBook(pendingBook);
                    UMHelper.reportShowEPGBook("直播外");
                }
            }
        },500);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A booking without a channel or an EPG entry creates no window, so later onNewIntent
        // calls show nothing either.
        if(pendingBook == null || pendingBook.getLiveChannel() == null
                || pendingBook.getLiveEpg() == null){
            return;
        }
        // Nothing here cancels this runnable, so it runs even if the activity stops within the
        // delay. Each onStart builds a new window and replaces the field.
        BaseApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bookTipWindow = new BookTipWindow((ViewGroup) rootView);
                bookTipWindow.showBook(pendingBook);
                UMHelper.reportShowEPGBook("直播外");
                bookTipWindow.setActionListener(new BookTipWindow.OnActionListener() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        },500);
    }
}
