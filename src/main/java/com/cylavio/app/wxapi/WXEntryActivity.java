/*
 * Declares an empty subclass that takes all its behaviour from EntryActivity.
 */
package com.cylavio.app.wxapi;

public class WXEntryActivity extends EntryActivity {
}
