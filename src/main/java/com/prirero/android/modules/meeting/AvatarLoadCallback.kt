package com.prirero.android.modules.meeting

import android.graphics.drawable.Drawable
import com.prirero.android.modules.meeting.data.MeetingParticipant
import com.prirero.android.utils.image.ImageLoader

/**
 * Adds a participant's loaded picture to the row, or the first letter of the name when the picture
 * can't be loaded.
 */
class AvatarLoadCallback(
        private val participantsRowView: ParticipantsRowView,
        private val participant: MeetingParticipant
) : ImageLoader.ImageLoadingListener {

    override fun onLoadingComplete(drawable: Drawable?) {
        if (drawable != null) {
            participantsRowView.addImageAvatar(drawable)
        } else {
            onLoadingFailed(null)
        }
    }

    override fun onLoadingFailed(e: Exception?) {
        val name = participant.fullName.ifBlank { participant.name }
        participantsRowView.addInitialsAvatar(if (name.isBlank()) "?" else name[0].uppercaseChar().toString())
    }
}
