/*
 * Builds and caches a horizontal action bar for a card element. The bar has an optional left group
 * and an optional right group of tappable label, icon or icon-plus-label views. getView builds the
 * RelativeLayout once, on first call, from state set beforehand: background colour, margin, action
 * lists and the enable flags. Later calls return the same instance after detaching it from its old
 * parent. Each action view gets spacing based on its position in its group. A tap turns the
 * action's path and params into a run-script link and hands it to NavEventsUtils.
 */
package com.prirero.android.cardblock.elements.actions;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.cardblock.elements.CardElementImpl;
import com.prirero.android.cardblock.elements.CardElementMargin;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.utils.ScreenUtils;
import com.prirero.android.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ActionsElementViewImpl extends CardElementImpl<ActionsElementConfig>
        implements ActionsElementContract.ActionsElementView {

    /**
     * Spacing and size constants are in dp and go through ScreenUtils.pxFromDp before use;
     * ZERO_MARGIN drops the outer horizontal gap of the first or last action in a group.
     */
    public static final int ACTION_ICON_LEFT_MARGIN_DP = 8;
    public static final int ACTION_ICON_RIGHT_MARGIN_DP = 8;
    public static final int ACTION_ICON_TOP_MARGIN_DP = 5;
    public static final int ACTION_ICON_BOTTOM_MARGIN_DP = 5;
    public static final int ACTION_ICON_WIDTH_DP = 30;
    public static final int ACTION_ICON_HEIGHT_DP = 30;
    public static final int ACTION_LABEL_LEFT_MARGIN_DP = 8;
    public static final int ACTION_LABEL_RIGHT_MARGIN_DP = 8;
    public static final int ACTION_LABEL_TOP_MARGIN_DP = 5;
    public static final int ACTION_LABEL_BOTTOM_MARGIN_DP = 5;
    public static final int ZERO_MARGIN = 0;

    /**
     * Built lazily by getView; once non-null, getView reuses it and never rebuilds the children.
     */
    private RelativeLayout mainContainer;
    private LinearLayout leftContainer;
    private LinearLayout rightContainer;
    private CardElementMargin cardElementMargin;
    private ActionsElementContract.ActionsElementPresenter actionsElementPresenter =
            new ActionsElementPresenterImpl(this);
    /**
     * Read only in initContainer, so it must be set before the first getView; later changes do not
     * reach a container that already exists.
     */
    private int backgroundColor;
    private List<ActionElementImpl> leftActions;
    /**
     * Both flags default to false, so a group is rendered only after its enable method has been
     * called before the first getView.
     */
    private boolean isLeftActionsEnabled;
    private boolean isRightActionsEnabled;
    private List<ActionElementImpl> rightActions;

    /**
     * A view can have only one parent, so the cached container is detached before the caller
     * re-adds it; otherwise adding it to a new parent fails.
     */
    private void removeViewFromParentEventually() {
        if (mainContainer.getParent() != null) {
            ((ViewGroup) mainContainer.getParent()).removeView(mainContainer);
        }
    }

    @Override
    public void disableLeftActions() {
        isLeftActionsEnabled = false;
    }

    @Override
    public void disableRightActions() {
        isRightActionsEnabled = false;
    }

    @Override
    public void enableLeftActions() {
        isLeftActionsEnabled = true;
    }

    @Override
    public void enableRightActions() {
        isRightActionsEnabled = true;
    }

    /**
     * UNKNOWN and any type not listed throw a checked Exception; the two group builders catch it,
     * log it and leave that group off the bar.
     */
    @VisibleForTesting
    public View getActionView(@NonNull ActionsElementContract.ActionElement actionElement, boolean isFirst, boolean isLast) throws Exception {
        switch (actionElement.getActionType()) {
            case LABEL:
                return getLabelActionView(actionElement, isFirst, isLast);
            case ICON:
                return getIconActionView(actionElement, isFirst, isLast);
            case ICON_WITH_LABEL:
                return getIconWithLabelActionView(actionElement, isFirst, isLast);
            case UNKNOWN:
            default:
                throw new Exception("Invalid ActionType: UNKNOWN");
        }
    }

    @VisibleForTesting
    @SuppressWarnings("ConstantConditions")
    public View getIconActionView(@NonNull ActionsElementContract.ActionElement actionElement, boolean isFirst, boolean isLast) {
        PrireRoApplication app = PrireRoApplication.getInstance();
        ImageView imageView = new ImageView(app);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ScreenUtils.pxFromDp(app, ACTION_ICON_WIDTH_DP), ScreenUtils.pxFromDp(app, ACTION_ICON_HEIGHT_DP));

        // Outer edges get no horizontal margin so the group sits flush with the container. With
        // three actions, the first gets 0 left and 8dp right, the middle 8dp on both sides, and
        // the last 8dp left and 0 right, giving 16dp between neighbours. A single action gets 0 on
        // both sides.
        if (isFirst && isLast) {
            layoutParams.setMargins(
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(app, ACTION_ICON_TOP_MARGIN_DP),
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(app, ACTION_ICON_BOTTOM_MARGIN_DP));
        } else if (isFirst) {
            layoutParams.setMargins(
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(app, ACTION_ICON_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_ICON_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_ICON_BOTTOM_MARGIN_DP));
        } else if (isLast) {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(app, ACTION_ICON_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_ICON_TOP_MARGIN_DP),
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(app, ACTION_ICON_BOTTOM_MARGIN_DP));
        } else {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(app, ACTION_ICON_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_ICON_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_ICON_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_ICON_BOTTOM_MARGIN_DP));
        }

        // The listener sits on this ImageView itself, so in the icon-plus-label case the icon is
        // clickable on its own.
        imageView.setLayoutParams(layoutParams);
        ImageLoader.displayImage(actionElement.getActionIconUrl(), imageView);
        setActionClickListener(imageView, actionElement);
        return imageView;
    }

    /**
     * Wraps an icon view and a label view built with the same position flags, so both carry their
     * own margins and click listeners; the wrapper has no listener. For a middle action, the
     * icon's 8dp right margin plus the label's 8dp left margin leave 16dp between them. For a
     * first action of several the gap is 8dp, since the label's left margin is zero.
     */
    @VisibleForTesting
    public View getIconWithLabelActionView(@NonNull ActionsElementContract.ActionElement actionElement, boolean isFirst, boolean isLast) {
        PrireRoApplication app = PrireRoApplication.getInstance();
        LinearLayout linearLayout = new LinearLayout(app);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams iconWithLabelLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(iconWithLabelLayoutParams);

        View iconView = getIconActionView(actionElement, isFirst, isLast);
        View labelActionView = getLabelActionView(actionElement, isFirst, isLast);

        linearLayout.addView(iconView);
        linearLayout.addView(labelActionView);
        return linearLayout;
    }

    @VisibleForTesting
    public View getLabelActionView(@NonNull ActionsElementContract.ActionElement actionElement, boolean isFirst, boolean isLast) {
        PrireRoApplication app = PrireRoApplication.getInstance();
        TextView textView = new TextView(app);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Same margin scheme as the icon view, using the label constants: the outer horizontal
        // margin is zero for the first or last action in the group.
        if (isFirst && isLast) {
            layoutParams.setMargins(
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_TOP_MARGIN_DP),
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_BOTTOM_MARGIN_DP));
        } else if (isFirst) {
            layoutParams.setMargins(
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_BOTTOM_MARGIN_DP));
        } else if (isLast) {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_TOP_MARGIN_DP),
                    ZERO_MARGIN,
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_BOTTOM_MARGIN_DP));
        } else {
            layoutParams.setMargins(
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_LEFT_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_TOP_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_RIGHT_MARGIN_DP),
                    ScreenUtils.pxFromDp(app, ACTION_LABEL_BOTTOM_MARGIN_DP));
        }

        textView.setLayoutParams(layoutParams);

        // Any style other than NORMAL, ITALIC or BOLD_ITALIC, including BOLD, falls through to the
        // default and renders bold.
        switch (actionElement.getActionLabelFontStyle()) {
            case NORMAL:
                textView.setTypeface(Typeface.DEFAULT);
                break;
            case ITALIC:
                textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                break;
            case BOLD_ITALIC:
                textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                break;
            default:
                textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                break;
        }

        textView.setText(actionElement.getActionLabelText());
        // The single-float setTextSize takes the value in sp, so the configured font size scales
        // with the user's font setting.
        textView.setTextSize(actionElement.getActionLabelFontSize());
        textView.setSingleLine(true);
        textView.setTextColor(actionElement.getActionLabelColor());
        setActionClickListener(textView, actionElement);
        return textView;
    }

    /**
     * Builds the bar only when mainContainer is still null. initContainer must run before
     * setMargins, which sets layout params on mainContainer. Margin, lists, flags and colour must
     * all be set before this first call. If setMainContainer injected a container, the build is
     * skipped entirely.
     */
    @Override
    public View getView() {
        if (mainContainer != null) {
            removeViewFromParentEventually();
        } else {
            initContainer();
            setMargins();
            setLeftActionsEventually();
            setRightActionsEventually();
        }
        return mainContainer;
    }

    @VisibleForTesting
    public void initContainer() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        mainContainer = new RelativeLayout(app);
        mainContainer.setId(R.id.cb_actions_container);
        mainContainer.setBackgroundColor(backgroundColor);
    }

    @VisibleForTesting
    public void initLeftContainer() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        leftContainer = new LinearLayout(app);
        leftContainer.setId(R.id.cb_left_actions_container);
        leftContainer.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams leftContainerLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Both the start and the left variants are added, so the rules work in RTL-aware and
        // legacy resolution. The LEFT_OF and START_OF rules against the right container's id stop
        // the left group from running under the right group when both exist.
        leftContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        leftContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.cb_right_actions_container);
        leftContainerLayoutParams.addRule(RelativeLayout.START_OF, R.id.cb_right_actions_container);
        leftContainer.setLayoutParams(leftContainerLayoutParams);
        leftContainer.setOrientation(LinearLayout.HORIZONTAL);
    }

    @VisibleForTesting
    public void initRightContainer() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        rightContainer = new LinearLayout(app);
        rightContainer.setId(R.id.cb_right_actions_container);
        rightContainer.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams rightContainerLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the group to the end edge. Unlike the left container, it has no rule tying it to
        // its sibling.
        rightContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        rightContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightContainer.setLayoutParams(rightContainerLayoutParams);
        rightContainer.setOrientation(LinearLayout.HORIZONTAL);
    }

    @VisibleForTesting
    public void setActionClickListener(View view, @NonNull ActionsElementContract.ActionElement actionElement) {
        // The link is built when the view is tapped, not when it is created, so it uses the
        // element's path and params as they are at that moment. The path is placed inside quotes,
        // while the params are inserted as they are, as the JSON value.
        view.setOnClickListener(v -> {
            ArrayList<String> actions = new ArrayList<>();
            // Run the element's script with its params through a runscript action link
            actions.add("spotme://runscript?{\"path\":\"" + actionElement.getActionPath() + "\",\"params\":"
                    + actionElement.getActionParams() + "}");
            NavEventsUtils.runActions(actions);
        });
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @VisibleForTesting
    public void setCardElementMargin(CardElementMargin cardElementMargin) {
        this.cardElementMargin = cardElementMargin;
    }

    @VisibleForTesting
    public void setLeftActionsEventually() {
        try {
            // Position starts at 0 and is pre-incremented, so with three actions the positions are
            // 1, 2 and 3: the first flag is true only at 1 and the last flag only at 3. With one
            // action, both flags are true. An empty list still adds an empty container.
            if (isLeftActionsEnabled) {
                initLeftContainer();
                int leftActionsSize = leftActions.size();
                int position = 0;
                boolean isFirstAction;
                boolean isLastAction;

                for (ActionsElementContract.ActionElement action : leftActions) {
                    isFirstAction = ++position == 1;
                    isLastAction = leftActionsSize == position;

                    View view = getActionView(action, isFirstAction, isLastAction);
                    leftContainer.addView(view);
                }
                // The container is added only after every action view is built. An exception from
                // getActionView or a null list skips this line, so the whole left group is left
                // out and only the message is logged.
                mainContainer.addView(leftContainer);
            }
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void setLeftActions(@NonNull List<ActionElementImpl> leftActions) {
        this.leftActions = leftActions;
    }

    /**
     * Setting a non-null container here makes getView return it without initialising or populating
     * it.
     */
    @VisibleForTesting
    public void setMainContainer(RelativeLayout mainContainer) {
        this.mainContainer = mainContainer;
    }

    @Override
    public void setMargin(@NonNull CardElementMargin cardElementMargin) {
        this.cardElementMargin = cardElementMargin;
    }

    /**
     * Converts the element's dp margins to pixels and applies them as LinearLayout params, with
     * full width and wrap-content height. Call it only after initContainer and setMargin or
     * setCardElementMargin.
     */
    @SuppressWarnings("ConstantConditions")
    @VisibleForTesting
    public void setMargins() {
        PrireRoApplication app = PrireRoApplication.getInstance();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(
                ScreenUtils.pxFromDp(app, cardElementMargin.getLeftMargin()),
                ScreenUtils.pxFromDp(app, cardElementMargin.getTopMargin()),
                ScreenUtils.pxFromDp(app, cardElementMargin.getRightMargin()),
                ScreenUtils.pxFromDp(app, cardElementMargin.getBottomMargin()));

        mainContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void setRightActions(@NonNull List<ActionElementImpl> rightActions) {
        this.rightActions = rightActions;
    }

    @VisibleForTesting
    public void setRightActionsEventually() {
        try {
            // Mirrors the left-group build. A failure in any action, or a null list, leaves the
            // right group out, because the catch skips the addView below.
            if (isRightActionsEnabled) {
                initRightContainer();
                int rightActionsSize = rightActions.size();
                int position = 0;
                boolean isFirstAction;
                boolean isLastAction;

                for (ActionsElementContract.ActionElement action : rightActions) {
                    isFirstAction = ++position == 1;
                    isLastAction = rightActionsSize == position;

                    View view = getActionView(action, isFirstAction, isLastAction);
                    rightContainer.addView(view);
                }
                mainContainer.addView(rightContainer);
            }
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Hands the card element's config to the presenter, which was created at field initialisation
     * with this view.
     */
    @Override
    public void setupView() {
        actionsElementPresenter.setup(getCardElementConfig());
    }
}
