package sh.sar.basedbank.ui.home

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Adds a contact at the bank of the chosen login, after the bank has validated the account. */
class AddContactSheetFragment : BottomSheetDialogFragment()
