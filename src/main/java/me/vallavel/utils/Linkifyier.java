/*
 * Turns message text containing HTML into a Spanned with clickable links. HTML anchors keep their
 * own targets, and Linkify links bare web addresses.
 */
package me.vallavel.utils;

import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class Linkifyier {

    public static Spanned linkify(String string) {
        // Regex replacement escaping drops the backslash, so each line break becomes <br>, which
        // fromHtml needs to keep the break.
        Spanned spann = Html.fromHtml(string.replaceAll("(\\r\\n|\\n)", "<\\br>")); // Transforms `\n` to `<br>`

        // Revert `Linkify` affects
        URLSpan[] htmlSpans = spann.getSpans(0, spann.length(), URLSpan.class);
        // Anchor ranges are saved before Linkify runs, because Linkify.addLinks removes the
        // URLSpans already in the text.
        List<Pair<Integer, Integer>> htmlLinks = new ArrayList<>();
        for (URLSpan htmlSpan : htmlSpans) {
            htmlLinks.add(new Pair<>(spann.getSpanStart(htmlSpan), spann.getSpanEnd(htmlSpan)));
        }

        Linkify.addLinks((Spannable)spann, Linkify.WEB_URLS);
        URLSpan linksSpans[] = spann.getSpans(0, spann.length(), URLSpan.class);
        List<Pair<Integer, Integer>> links = new ArrayList<>();
        for (URLSpan link : linksSpans) {
            links.add(new Pair<>(spann.getSpanStart(link), spann.getSpanEnd(link)));
        }
        // Each saved anchor gets its span back as an AhrefSpan. The first Linkify span lying
        // inside the anchor's range is removed, so the anchor keeps its own target. Example: an
        // anchor over 5 to 13 drops a Linkify span at 5 to 13.
        for (int i = 0; i < htmlSpans.length; i++) {
            int intersectIdx = intersectWith(htmlLinks.get(i), links);
            if (intersectIdx != -1) {
                ((Spannable)spann).removeSpan(linksSpans[intersectIdx]);
            }
            ((Spannable)spann).setSpan(new AhrefSpan(htmlSpans[i]), htmlLinks.get(i).first, htmlLinks.get(i).second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spann;
    }

    /**
     * Index of the first range contained in span, with equal ends counting, or -1 if none is.
     */
    private static int intersectWith(Pair<Integer, Integer> span, List<Pair<Integer, Integer>> spans) {
        for (int i = 0; i < spans.size(); i++) {
            if (span.first <= spans.get(i).first && spans.get(i).second <= span.second) {
                return i;
            }
        }
        return -1;
    }

    /**
     * URLSpan opens getURL() on click, so this override sets the click target.
     */
    private static class AhrefSpan extends URLSpan {

        private static final String HTTP_SCHEME = "http://";

        public AhrefSpan(URLSpan urlSpan) {
            super(urlSpan.getURL());
        }

        @Override
        public String getURL() {
            String url = super.getURL();
            // Only a target without a scheme gets http; mailto:, tel: and the like stay as they are.
            return Uri.parse(url).getScheme() != null ? url : HTTP_SCHEME + url;
        }
    }
}
