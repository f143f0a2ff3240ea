/*
 * Maps each navigation key string to a fragment destination action id and the fragment class shown
 * there, with UNKNOWN as the fallback to a blank fragment. fromString is the lookup: it scans the
 * constants in declaration order and returns the first whose navString equals the input. Input
 * that matches nothing is reported to Crashlytics as a non-fatal exception before UNKNOWN is
 * returned, so bad keys show up in crash reports without stopping navigation.
 */
package com.prirero.android

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prirero.android.camera.CameraNavUi
import com.prirero.android.fragments.BlankFragment
import com.prirero.android.fragments.BlocksListNavFragment
import com.prirero.android.fragments.BlocksNavFragment
import com.prirero.android.fragments.CarouselNavFragment
import com.prirero.android.fragments.ConversationNavFragment
import com.prirero.android.fragments.DocumentNavFragment
import com.prirero.android.fragments.EnumNavFragment
import com.prirero.android.fragments.ListNavFragment
import com.prirero.android.fragments.LoadingFragment
import com.prirero.android.fragments.MediaNavFragment
import com.prirero.android.fragments.NewMessageNavFragment
import com.prirero.android.fragments.ScanNavFragment
import com.prirero.android.fragments.SearchNavFragment
import com.prirero.android.fragments.SessionsNavFragment
import com.prirero.android.fragments.VoteCommentNavFragment
import com.prirero.android.fragments.VrNavFragment
import com.prirero.android.fragments.WebViewNavFragment
import com.prirero.android.fragments.agenda.AgendaNavFragment
import com.prirero.android.modules.meeting.NewMeetingNavUi
import com.prirero.android.modules.qrscanner.ScannerNavFragment
import com.prirero.android.notes.NoteNavUi

/**
 * fragmentName defaults to the fully qualified class name of fragmentClass, so it changes if that
 * class is renamed or moved to another package.
 */
enum class NavDirectionsType(val navString: String, val fragmentDestination: Int, val fragmentClass: Class<*>, val fragmentName: String = fragmentClass.name) {
    EnumNav("enum_nav", R.id.to_fragment_enum, EnumNavFragment::class.java),
    BlocksNav("blocks_nav", R.id.to_fragment_blocks, BlocksNavFragment::class.java),
    BetterBlocksNav("blocks_list_nav",R.id.to_fragment_blocks_list, BlocksListNavFragment::class.java),
    CameraNav("camera_nav", R.id.to_fragment_camera, CameraNavUi::class.java),
    ConversationNav("conversation_nav", R.id.to_fragment_conversation, ConversationNavFragment::class.java),
    CarouselNav("carousel_nav", R.id.to_fragment_carousel, CarouselNavFragment::class.java),
    ListNav("list_nav", R.id.to_fragment_list_nav, ListNavFragment::class.java),
    NoteNav("note_nav", R.id.to_fragment_note, NoteNavUi::class.java),
    NewMessageNav("newmessage_nav", R.id.to_fragment_new_message, NewMessageNavFragment::class.java),
    NewMeetingNav("newmeeting_nav",R.id.to_fragment_new_meeting, NewMeetingNavUi::class.java),

    SearchNav("search_nav", R.id.to_fragment_search, SearchNavFragment::class.java),
    ScanNav("scan_nav", R.id.to_fragment_scan, ScanNavFragment::class.java),
    ScannerNav("scanner_nav",R.id.to_fragment_scanner, ScannerNavFragment::class.java),

    SessionsNav("sessionslist_nav", R.id.to_fragment_sessions, SessionsNavFragment::class.java),
    AgendaNav("agenda_nav",R.id.to_fragment_agenda, AgendaNavFragment::class.java),
    WebViewNav("webview_nav", R.id.to_fragment_webView, WebViewNavFragment::class.java),
    VoteCommentNav("votecomment_nav",R.id.to_fragment_vote_comment, VoteCommentNavFragment::class.java),
    VrNav("vr_nav", R.id.to_fragment_vr, VrNavFragment::class.java),

    DocumentNav("document_nav",R.id.to_fragment_document,DocumentNavFragment::class.java),
    MediaNav("media_nav",R.id.to_fragment_media,MediaNavFragment::class.java),
    LoadingNav("downloading_nav",R.id.to_fragment_loading,LoadingFragment::class.java),
    /**
     * Its navString is empty, so fromString("") matches UNKNOWN in the loop and returns without
     * recording anything. A null input never matches any constant, so it is recorded and then also
     * resolves to UNKNOWN.
     */
    UNKNOWN("", R.id.to_fragment_blank, BlankFragment::class.java);

    companion object {
        @JvmStatic
        fun fromString(navString: String?): NavDirectionsType {
            // The first match in declaration order wins, so if two constants shared a navString,
            // the later one could never be returned.
            values().forEach { navType ->
                if (navType.navString == navString) return navType
            }
            // This is recorded as a non-fatal exception rather than thrown, so the caller always
            // gets a usable value.
            FirebaseCrashlytics.getInstance().recordException(IllegalStateException("Trying to get direction from: $navString"))
            return UNKNOWN
        }
    }
}
