/*
 * Fills a meeting block view from MeetingContent: title, location, date, start–end time, a status
 * badge and a row of participant avatars. The view holder finds its fixed child views once, and
 * each detail row is shown or hidden depending on whether its text is empty. setupBlockView runs
 * the base setup first, then reads blockContent and viewHolder from the parent creator. Start and
 * end are epoch seconds, and a non-positive value suppresses the date and time rows. Each call
 * builds a new ParticipantsRowView that replaces whatever the participants container held before.
 */
package com.prirero.android.modules.meeting

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.VisibleForTesting
import com.prirero.android.R
import com.prirero.android.PrireRoApplication
import com.prirero.android.helpers.Themer
import com.prirero.android.models.block.BlockCreator
import com.prirero.android.models.block.NewBlockCreator
import com.prirero.android.modules.meeting.data.MeetingContent
import com.prirero.android.modules.meeting.data.MeetingParticipant
import com.prirero.android.utils.image.ImageLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime

class MeetingBlockCreator : NewBlockCreator<MeetingContent, MeetingBlockCreator.MeetingViewHolder>() {

    class MeetingViewHolder(private val blockViewGroup: ViewGroup) : BlockCreator.BlockViewHolder(blockViewGroup) {

        val titleTextView: TextView = blockViewGroup.requireViewById<TextView>(R.id.titleTextView)
        val statusImageView: ImageView = blockViewGroup.requireViewById<ImageView>(R.id.statusImageView)
        /**
         * The avatar row is placed inside the layout with id rightLinearLayout.
         */
        val participantsContainerLinearLayout: LinearLayout = blockViewGroup.requireViewById<LinearLayout>(R.id.rightLinearLayout)

        // Shows the text inside the layout, or hides the layout when there is nothing to show
        private fun setupView(content: String?, layout: LinearLayout, @IdRes txtViewId: Int) {
            // Both null and "" become null, so one check covers both; a whitespace-only string
            // still counts as content.
            val contentNonEmpty = if (content.isNullOrEmpty()) null else content
            if (contentNonEmpty != null) {
                val txtView = layout.requireViewById<TextView>(txtViewId)
                txtView.text = contentNonEmpty
            }
            // INVISIBLE rather than GONE, so an empty row keeps its space and the block layout
            // does not shift.
            layout.visibility = if (contentNonEmpty != null) View.VISIBLE else View.INVISIBLE
        }

        fun setupDate(dateString: String?) {
            val dateLinearLayout = blockViewGroup.requireViewById<LinearLayout>(R.id.dateLinearLayout)
            setupView(dateString, dateLinearLayout, R.id.dateTextView)
        }

        fun setupTime(timeString: String?) {
            val timeLinearLayout = blockViewGroup.requireViewById<LinearLayout>(R.id.timeLinearLayout)
            setupView(timeString, timeLinearLayout, R.id.timeTextView)
        }

        fun setupLocation(locationString: String?) {
            val locationLinearLayout = blockViewGroup.requireViewById<LinearLayout>(R.id.locationLinearLayout)
            setupView(locationString, locationLinearLayout, R.id.locationTextView)
        }
    }

    override fun setupBlockView(): MeetingBlockCreator {
        // Base setup must run first so that blockContent and viewHolder are available here.
        super.setupBlockView()
        val application = PrireRoApplication.getInstance()

        viewHolder.titleTextView.text = blockContent.title
        viewHolder.statusImageView.background = application.resources.getDrawable(R.drawable.circle, null)

        viewHolder.setupLocation(blockContent.location)
        viewHolder.setupDate(getDateFormatted(blockContent))
        viewHolder.setupTime(getStartAndEndTimeFormatted(blockContent))

        updateStatusImage(MeetingStatusType.fromString(blockContent.status))

        // A new row view is created on each setup, so avatars from a previously bound meeting are
        // not carried over.
        addParticipantsAvatar(ParticipantsRowView(application), blockContent.participants)

        return this
    }

    /**
     * Add participants avatars to the provided participantsRowView.
     *
     * @param participantsRowView view containing the avatars
     * @param participants list of meeting participants that need to be displayed
     */
    @VisibleForTesting
    fun addParticipantsAvatar(participantsRowView: ParticipantsRowView, participants: List<MeetingParticipant>) {
        participants.forEach {

            // Participants without an image URL get a text avatar at once; the others go to an
            // asynchronous image load handled by AvatarLoadCallback.
            if (it.imageUrl.isBlank())
            {
                participantsRowView.addInitialsAvatar(getNameAndLastNameInitials(it))
            }
            else
            {
                ImageLoader.loadImageAsync(it.imageUrl, participantsRowView.context, AvatarLoadCallback(participantsRowView, it) )
            }

        }
        // The container is swapped right after the loop, so image avatars may arrive after the row
        // is already on screen.
        updateParticipantsContainerLayout(participantsRowView)
    }

    @VisibleForTesting
    fun getDateFormatted(blockContent: MeetingContent): String? {
        // startTime is in seconds, so 1700000000 becomes 1700000000000 ms; zero or negative hides
        // the date row.
        if (blockContent.startTime > 0) {
            val simpleDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG)
            return simpleDateFormat.format(Date(TimeUnit.SECONDS.toMillis(blockContent.startTime)))
        }
        else
            return null
    }

    @VisibleForTesting
    fun getStartAndEndTimeFormatted(blockContent: MeetingContent): String? {
        // Both ends must be positive; hours and minutes come from Joda's default time zone, giving
        // e.g. "09:05 - 10:30".
        if (blockContent.startTime > 0 && blockContent.endTime > 0) {
            val dateTimeStart = DateTime(TimeUnit.SECONDS.toMillis(blockContent.startTime))
            val dateTimeEnd = DateTime(TimeUnit.SECONDS.toMillis(blockContent.endTime))
            return formatTime(dateTimeStart.hourOfDay, dateTimeStart.minuteOfHour) + " - " + formatTime(dateTimeEnd.hourOfDay, dateTimeEnd.minuteOfHour)
        }
        else
            return null
    }

    @VisibleForTesting
    fun formatTime(hours: Int, minutes: Int): String
    {
        // Zero-pads both parts: (9, 5) gives "09:05".
        return  String.format("%02d:%02d", hours, minutes)
    }

    /**
     * Update status image according to meeting status.
     *
     * @param meetingStatusType status of the meeting block.
     */
    @VisibleForTesting
    fun updateStatusImage(meetingStatusType: MeetingStatusType) {
        when (meetingStatusType) {
            MeetingStatusType.YES -> setBackgroundTintAndImageDrawable(R.color.green, R.drawable.ic_check)
            MeetingStatusType.NO -> setBackgroundTintAndImageDrawable(R.color.red, R.drawable.ic_cross)
            MeetingStatusType.MAYBE -> setBackgroundTintAndImageDrawable(R.color.gray_mid, R.drawable.ic_question_mark)
            else -> setBackgroundTintAndImageDrawable(R.color.gray_mid, R.drawable.ic_question_mark)
        }
    }

    @VisibleForTesting
    fun setBackgroundTintAndImageDrawable(backgroundColor: Int, drawableRes: Int)
    {
        val application = PrireRoApplication.getInstance()
        viewHolder.statusImageView.backgroundTintList = ColorStateList.valueOf(application.resources.getColor(backgroundColor))
        viewHolder.statusImageView.setImageDrawable(application.resources.getDrawable(drawableRes, null))
    }

    /**
     * Replaces the content of the linear layout holding the participants with the provided one.
     *
     * @param participantsRowView view containing the participants avatars
     */
    @VisibleForTesting
    fun updateParticipantsContainerLayout(participantsRowView: ParticipantsRowView) {
        // Clearing first keeps the container holding exactly one row view.
        viewHolder.participantsContainerLinearLayout.removeAllViews()
        viewHolder.participantsContainerLinearLayout.addView(participantsRowView)
    }

    override fun themeBlockView(): MeetingBlockCreator {
        Themer.themeTextView("title", viewHolder.titleTextView, blockDirectives)
        Themer.themeBackgroundView(viewHolder.blockContentView, blockDirectives)
        return this
    }

    @VisibleForTesting
    fun getNameAndLastNameInitials(participant: MeetingParticipant): String {
        // Takes both first letters when name and last name are present: "anna"/"smith" gives "AS";
        // only fullName "bob lee" gives "B"; all blank gives "?".
        return if (!participant.name.isBlank() && !participant.lastName.isBlank()) {
            participant.name[0].uppercaseChar().toString() + participant.lastName[0].uppercaseChar()
        }
        else if (!participant.fullName.isBlank()) {
            participant.fullName[0].uppercaseChar().toString()
        }
        else
        {
            "?"
        }
    }
}
