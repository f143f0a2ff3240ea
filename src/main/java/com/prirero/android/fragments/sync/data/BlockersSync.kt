package com.prirero.android.fragments.sync.data

import com.prirero.android.dto.BlockersInfo

/** The node asks the user to agree to these blockers before it activates the event. */
class BlockersSync(val blockers: List<BlockersInfo.Blocker>) : SyncEvent(Type.SHOW_BLOCKERS)
