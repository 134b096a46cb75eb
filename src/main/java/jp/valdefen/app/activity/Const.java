/*
 * Holds the one log tag that StartParameter passes to every Logger call.
 */
package jp.valdefen.app.activity;

/**
 * ログのタグ
 */
public final class Const {
	public static final String LIBRARY_TAG = "Core";
}
