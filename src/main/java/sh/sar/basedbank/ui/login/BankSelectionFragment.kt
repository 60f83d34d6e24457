/*
 * Shows a set of provider cards and, when one is tapped, navigates along that card's own action,
 * passing a "bankType" string for every card except MIB, whose action gets no arguments.
 */
package sh.sar.basedbank.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.FragmentBankSelectionBinding

class BankSelectionFragment : Fragment() {
    private var _binding: FragmentBankSelectionBinding? = null
    /**
     * Non-null accessor for _binding, valid only between onCreateView and onDestroyView; reading
     * it outside that window throws a NullPointerException.
     */
    private val binding get() = _binding!!
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBankSelectionBinding.inflate(inflater, container, false)
        return binding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // MIB
        binding.cardMib.setOnClickListener { findNavController().navigate(R.id.action_bankSelection_to_credentials) }
        // BML
        binding.cardBml.setOnClickListener {
            // Each tap builds a new Bundle that carries only the provider label, alongside an
            // action ID that is distinct for each card.
            val args = Bundle(); args.putString("bankType", "BML")
            findNavController().navigate(R.id.action_bankSelection_to_credentials_bml, args)
        }
        // FahiPay
        binding.cardFahipay.setOnClickListener {
            val args = Bundle(); args.putString("bankType", "FAHIPAY")
            findNavController().navigate(R.id.action_bankSelection_to_credentials_fahipay, args)
        }
        // Ooredoo
        binding.cardOoredoo.setOnClickListener {
            val args = Bundle(); args.putString("bankType", "OOREDOO")
            findNavController().navigate(R.id.action_bankSelection_to_credentials_ooredoo, args)
        }
    }
    /**
     * Clearing the binding releases the view hierarchy, since the fragment can outlive its view,
     * for example while on the back stack.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
