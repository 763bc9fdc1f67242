package com.mivaria.operate.extension.ics;

import com.mivaria.operate.support.app.HtmlFragment;

/**
 * Feedback page, shown in place of customer service when that is off.
 */
public class FeedbackFragment extends HtmlFragment {
}
