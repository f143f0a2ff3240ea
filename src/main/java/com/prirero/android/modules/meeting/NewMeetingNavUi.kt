package com.prirero.android.modules.meeting

import com.prirero.android.fragments.BlocksNavFragment

/**
 * The new-meeting screen (newmeeting_nav): a blocks screen whose form blocks (select blocks for
 * the participants, the room and the slot, a meeting block as preview) come from its data source;
 * its send_data action sends the chosen values.
 */
class NewMeetingNavUi : BlocksNavFragment()
