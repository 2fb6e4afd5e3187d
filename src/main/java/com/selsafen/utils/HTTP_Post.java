package com.selsafen.utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HTTP_Post {

	/**
	 * POSTs the pairs form-encoded (no body when null) and returns the answer's body. An error status
	 * (400 and up) throws, so that callers fall back.
	 */
	public static String postData(String url, List<NameValuePair> pairs) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url);
			if (pairs != null)
				httppost.setEntity(new UrlEncodedFormEntity(pairs));
			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check, so the entity is consumed even on an
			// error; "" when there is none.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			// Statuses under 400, redirects included, return the body.
			if (status >= 400)
				throw new IOException("HTTP " + status + " from " + url);
			return body;
		} finally {
			// Each call has its own client; finally shuts it down on both the return and the
			// throw.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
