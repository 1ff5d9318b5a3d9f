package com.jalneria.gp.utils;

import android.content.Context;

/**
 * Looks resources up by name, so the SDK's code does not depend on the game's R class.
 */
public class MResource {
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
