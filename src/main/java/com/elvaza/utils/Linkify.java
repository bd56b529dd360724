/*
 * Finds web URLs in a Spannable with the WEB_URL pattern of Patterns and covers each match with a
 * clickable span that opens the URL through Helper.openUrl. For ad posts the same click also
 * reports the link, with the statistics, post ids, ad data and track code passed in. All matches
 * are gathered first and the spans are set afterwards.
 */
package com.elvaza.utils;

import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.normedex.sovietkate.Helper;

public class Linkify {
	
	public static final void addWebLinks(Spannable s)
	{
		// Plain links do no ad reporting, so the ad arguments stay null.
		addWebLinks(s, false, null, null, null, null);
	}
	
	public static final void addWebLinks(Spannable s, final boolean ad, final List<String[]> statistics, final String post_ids, final String ad_data, final String track_code) {
		ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

		gatherLinks(links, s, Patterns.WEB_URL);

		for (LinkSpec link : links) {
			applyLink(link.url, link.start, link.end, s, ad, statistics, post_ids, ad_data, track_code);
		}
	}
	
    private static final void applyLink(String url, int start, int end, Spannable text, final boolean ad, final List<String[]> statistics, final String post_ids, final String ad_data, final String track_code)
    {
        URLSpan span = new URLSpan(url) {
        	@Override
			public void onClick(View widget) {
				Helper.openUrl( getURL(), widget.getContext() );
				
				// The URL opens before the report is sent, and only ad links report.
				if(ad)
					AdEvents.reportPostLinkClick(statistics, post_ids, ad_data, track_code, getURL());
        	}
        };

        // An exclusive-exclusive span means text typed at either edge does not join the link.
        text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
	
    private static final void gatherLinks(ArrayList<LinkSpec> links,
            Spannable s, Pattern pattern)
    {
		Matcher m = pattern.matcher(s);

		while (m.find()) {
			LinkSpec spec = new LinkSpec();
			spec.url = m.group(0);
			spec.start = m.start();
			spec.end = m.end();
		
			links.add(spec);
		}
	}
}
