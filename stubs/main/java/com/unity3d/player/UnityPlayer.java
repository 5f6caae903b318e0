// Stand-in for the Unity engine's player view: no engine runs here. It keeps what the activity hands
// the engine in calls, and prints and keeps what the game scripts are sent in messages.
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	public static final List<String> messages = new ArrayList<>();
	public final List<String> calls = new ArrayList<>();
	private final Bundle settings = new Bundle();

	public UnityPlayer(ContextWrapper context) {
		super(context);
		setFocusableInTouchMode(true);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		System.out.println("game gets: " + object + " " + method + " " + message);
		messages.add(object + " " + method + " " + message);
	}

	public Bundle getSettings() {
		return settings;
	}

	public void pause() {
		calls.add("pause");
	}

	public void resume() {
		calls.add("resume");
	}

	public void quit() {
		calls.add("quit");
	}

	public void configurationChanged(Configuration config) {
		calls.add("configurationChanged");
	}

	public void windowFocusChanged(boolean hasFocus) {
		calls.add("windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event) {
		calls.add(event.getClass().getSimpleName());
		return true;
	}
}
