package sh.sar.basedbank.ui.home

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The banks' notifications and MIB activities, one tab each (the "Activities" destination). */
class NotificationsSheetFragment : BottomSheetDialogFragment()
