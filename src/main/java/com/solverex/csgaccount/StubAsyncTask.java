/*
 * AsyncTask type with no input or progress values and a String result; its background step throws
 * AbstractMethodError.
 */
package com.solverex.csgaccount;

import android.os.AsyncTask;

class StubAsyncTask extends AsyncTask<Void, Void, String> {

	protected String doInBackground(Void... valArray) {
		throw new AbstractMethodError();
	}
}
