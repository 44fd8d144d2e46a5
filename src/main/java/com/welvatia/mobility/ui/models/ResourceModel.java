/*
 * Base for models parsed from JSON, with a loader that fetches one from a URI and helpers that
 * look up its links by relation name. fetchModelAtUri sends file-scheme URIs to a local reader for
 * packaged assets or plain files, and any other non-null URI to the shared HTTP client. Both paths
 * parse the text into the requested class, call postProcess, then report to the listener, and a
 * parse that yields null becomes a failure. The link helpers scan the links list in order and
 * compare each rel exactly.
 */
package com.welvatia.mobility.ui.models;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpClient;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.serialization.GsonContainer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ResourceModel {
	/**
	 * Path prefix that marks an app asset inside a file URI.
	 */
	private static String ASSET_PREFIX = "/android_asset/";

	//implement in subclass, if needed, to perform calculations
	public void postProcess() {
	}

	public interface ResourceModelListener<T extends ResourceModel> {
		void modelLoaded(final T model);
		void modelLoadFailed(final Throwable throwable);
	}

	private List<Link> links;
	/**
	 * Stays -1 until setViewId assigns a view id.
	 */
	protected int viewId = -1;

	public static <T extends ResourceModel> void fetchModelAtUri(final Class<T> cls, final Uri uri, final ResourceModelListener<T> cb) {
		// A null URI returns without calling the listener, so nothing is reported to the caller.
		if (uri != null) {
			if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file")) {
				ResourceModel.fetchModelFromFileSystem(cls, uri, cb);
			} else {
				ResourceModel.fetchModelFromRemote(cls, uri, cb);
			}
		}
	}

	private static <T extends ResourceModel> void fetchModelFromFileSystem(final Class<T> cls, final Uri uri, final ResourceModelListener<T> cb) {
		BufferedReader reader = null;
		final String filePath = uri.getPath();
		try {
			final InputStream is;

			if (filePath.startsWith(ASSET_PREFIX)) {
				// Strips the prefix, so /android_asset/a/b.json opens the asset a/b.json.
				final String assetName = filePath.replace(ASSET_PREFIX, "");
				final AssetManager assets = MainApplication.getAppContext().getAssets();
				is = assets.open(assetName);
			} else {
				is = new FileInputStream(filePath);
			}

			reader = new BufferedReader(new InputStreamReader(is));
			final StringBuilder buffer = new StringBuilder();
			String line;
			// readLine drops line breaks, so the lines are joined with no separators; JSON allows
			// raw line breaks only between tokens, so the parse is unchanged.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			final String input = buffer.toString();

			final T model = GsonContainer.convertResourceJson(cls, input);
			// For local files, the listener runs synchronously on the calling thread. As for a
			// remote body, one that parses to null is reported as a failure.
			if (model == null) {
				cb.modelLoadFailed(new Throwable());
			} else {
				model.postProcess();
				cb.modelLoaded(model);
			}
		} catch (final IOException error) {
			// Covers a missing asset or file and read errors; the listener receives the
			// IOException itself.
			cb.modelLoadFailed(error);
		} finally {
			// Closing the reader also closes the underlying stream.
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					Log.wtf("ResourceModel", "Failed to close resource file");
					e.printStackTrace();
				}
			}
		}
	}

	private static <T extends ResourceModel> void fetchModelFromRemote(final Class<T> cls, final Uri uri, final ResourceModelListener<T> cb) {
		final IHttpClient client = HttpClientWrapper.getSharedClient();
		final IHttpRequestHandler httpRequestHandler = new IHttpRequestHandler() {
			@Override
			public void onSuccess(final String response) {
				// Applies the same rule as the local path: a body that parses to null is reported
				// as a plain Throwable failure.
				final T model = GsonContainer.convertResourceJson(cls, response);

				if (model == null) {
					cb.modelLoadFailed(new Throwable());
				} else {
					model.postProcess();
					cb.modelLoaded(model);
				}
			}

			@Override
			public void onFailure(final Exception exception) {
				// Builds a log line from the HTTP status and body when a network response exists,
				// and from the error message otherwise; the listener still receives the original
				// exception.
				final VolleyError error = (VolleyError)exception;
				String fail_message = "";
				if (error != null && error.networkResponse != null)
				{
					// The response bytes are decoded with the platform default charset.
					fail_message = "Status Code: " + error.networkResponse.statusCode + " Message: " + new String(error.networkResponse.data);
				} else {
					fail_message = "Status Code: " + ((error != null && error.networkResponse != null) ? error.networkResponse.statusCode : "")+ " Message: " + ((error != null) ? error.getMessage() : "");
				}

				Log.v("Network Error", fail_message);
				cb.modelLoadFailed(exception);
			}
		};
		client.get(uri.toString(), httpRequestHandler);
	}

	public int getViewId() {
		return viewId;
	}

	public void setViewId(final int viewId) {
		this.viewId = viewId;
	}
	public List<Link> getLinks() {
		return links;
	}
	public void setLinks(final List<Link> links) {
		this.links = links;
	}
	/**
	 * Returns the trimmed href of the first link whose rel matches exactly, or null when links is
	 * null or nothing matches.
	 */
	public String getUrlStringForRel(final String rel) {
		String hrefString = null;

		if (links != null) {
			for (final Link link: links) {
				if (link.getRel().equals(rel)) {
					hrefString = link.getHref();
					break;
				}
			}
		}

		return hrefString;
	}

	/**
	 * Returns the first matching Link itself, so its HTTP method is available too; returns null
	 * when none matches.
	 */
	protected Link getLinkForRel(final String rel) {
		if (links != null) {
			for (final Link link : links) {
				if (link.getRel().equals(rel)) {
					return link;
				}
			}
		}

		return null;
	}

	/**
	 * Collects every match in list order, and returns null rather than an empty array when links
	 * is null or nothing matches.
	 */
	protected Link[] getLinksForRel(final String rel) {
		Link[] links_array = null;

		if (this.links != null) {
			final ArrayList<Link> links = new ArrayList<Link>();
			for (final Link link: this.links) {
				if (link.getRel().equals(rel)) {
					links.add(link);
				}
			}

			if (links.size() != 0) {
				links_array = new Link[links.size()];
				links.toArray(links_array);
			}
		}
		return links_array;
	}
}
