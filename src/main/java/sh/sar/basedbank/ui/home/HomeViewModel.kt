/*
 * Holds home-screen data as LiveData that fragments observe. The accounts and cards holders
 * re-sort each list they receive by login rank. After the login order changes, resortByLoginOrder
 * pushes both current values back through those setters.
 */
package sh.sar.basedbank.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import sh.sar.basedbank.api.bml.BmlForeignLimit
import sh.sar.basedbank.api.bml.BmlLoanDetail
import sh.sar.basedbank.api.mib.MibCard
import sh.sar.basedbank.api.mib.MibFinanceDeal
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.api.models.BankContactCategory
import sh.sar.basedbank.util.CredentialStore

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    // Keeps accounts sorted by the order of their logins
    val accounts = object : MutableLiveData<List<BankAccount>>(emptyList()) {
        // postValue also ends up here on the main thread, so posted lists are sorted too; sortedBy
        // is stable, so with A ranked 0 and B ranked 1, [B1, A1, B2] becomes [A1, B1, B2].
        override fun setValue(value: List<BankAccount>?) {
            super.setValue(value?.let { list ->
                val rank = loginRank()
                list.sortedBy { rank(it.loginTag) }
            })
        }
    }
    val financing = MutableLiveData<List<MibFinanceDeal>>(emptyList())
    val bmlLoanDetails = MutableLiveData<Map<String, BmlLoanDetail>>(emptyMap())
    val contacts = MutableLiveData<List<BankContact>>(emptyList())
    val contactCategories = MutableLiveData<List<BankContactCategory>>(emptyList())
    val bmlLimits = MutableLiveData<List<BmlLimitsData>>(emptyList())
    val mibCards = object : MutableLiveData<List<MibCard>?>(null) {
        override fun setValue(value: List<MibCard>?) {
            super.setValue(value?.let { list ->
                val rank = loginRank()
                list.sortedBy { rank(it.loginTag) }
            })
        }
    }
    val hideAmounts = MutableLiveData<Boolean>(false)
    val connectivityErrors = MutableLiveData<Set<String>>(emptySet())

    fun loginRank(): (String) -> Int {
        return CredentialStore(getApplication<Application>()).loginRank()
    }

    fun resortByLoginOrder() {
        // Reassigning the same value re-runs the sorting setter with a fresh rank function and
        // notifies observers; null cards stay null.
        accounts.value = accounts.value
        mibCards.value = mibCards.value
    }

    data class BmlLimitsData(val userName: String, val limits: List<BmlForeignLimit>)
}
