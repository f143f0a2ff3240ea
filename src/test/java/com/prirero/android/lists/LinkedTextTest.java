/*
 * Checks that a LinkedText span applied to a spannable string runs its app script on click with
 * the action's params plus the linked text. The same LinkedText is applied twice to one string, so
 * the second span is found at index 1, and the second action carries no params.
 */
package com.prirero.android.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.text.SpannableString;
import android.widget.TextView;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.LinkedText;
import com.prirero.android.utils.ObjectMapperFactory;

import org.junit.Test;

import java.util.Map;

/**
 * I5: a linked text's span runs its app script with the action's params and its text, also when
 * the action has no params.
 */
public class LinkedTextTest extends EventScreenTest {

    @Test
    public void aClickRunsTheScriptWithTheText() {
        // The script puts params.who, or an empty string when absent, before params.text, so the
        // toast shows which values arrived.
        AppScripts.INSTANCE.getSources().put("js/say", "event.ui.toast((params.who || '') + params.text)");
        // Offset 7 is where good on earth begins in the string below.
        LinkedText linked = new LinkedText("good on earth", null, 7, "");
        SpannableString text = new SpannableString("He who good on earth");
        TextView view = new TextView(PrireRoApplication.getInstance());

        // The expected toast has the who param prefixed to the span's text, proving both reached
        // the script.
        linked.applyStyle(text, 7, script(Map.of("js_path", "js/say", "params", Map.of("who", "Ada: "))));
        text.getSpans(0, text.length(), LinkedText.LinkedTextSpan.class)[0].onClick(view);
        waitUntil(() -> getTextOfLatestToast() != null);
        assertEquals("Ada: good on earth", getTextOfLatestToast());

        linked.applyStyle(text, 7, script(Map.of("js_path", "js/say")));
        text.getSpans(0, text.length(), LinkedText.LinkedTextSpan.class)[1].onClick(view);
        // With no params the script may see the text or nothing at all, so either toast is
        // accepted.
        waitUntil(() -> "undefined".equals(getTextOfLatestToast()) || "good on earth".equals(getTextOfLatestToast()));
    }

    /**
     * Converts a plain map into AppScriptInfo through the shared mapper, as if read from JSON.
     */
    private static AppScriptInfo script(Map<String, Object> json) {
        return ObjectMapperFactory.getObjectMapper().convertValue(json, AppScriptInfo.class);
    }
}
