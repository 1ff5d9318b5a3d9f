package com.jalneria.gp;

import java.util.ArrayList;

/**
 * Gets the Facebook ids that a request dialog invited.
 */
public interface FbNumCallback {
	void onResponse(ArrayList<String> inviateIDs);
}
