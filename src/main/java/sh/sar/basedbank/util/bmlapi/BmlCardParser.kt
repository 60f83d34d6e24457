/*
 * Maps a BML account's productCode to a card network logo drawable and to an asset path for the
 * card-face image. Both are stateless lookups keyed only on the code string.
 */
package sh.sar.basedbank.util.bmlapi

import sh.sar.basedbank.R
import sh.sar.basedbank.api.models.BankAccount

object BmlCardParser {
    /**
     * Branches are tried in order, so the exact checks for C8905 and C8995 must stay above the
     * general C8 prefix. That way those two get the Visa logo rather than Mastercard. Codes
     * outside the C1, C3 and C8 prefixes return null.
     */
    fun cardNetworkIcon(account: BankAccount): Int? = when {
        account.productCode.startsWith("C1") -> R.drawable.visa
        account.productCode.startsWith("C3") -> R.drawable.americanexpress
        account.productCode == "C8905" || account.productCode == "C8995" -> R.drawable.visa
        account.productCode.startsWith("C8") -> R.drawable.mastercard
        else -> null
    }

    /**
     * Uses only productCode, so two accounts with the same code always show the same image.
     */
    fun cardImageAsset(account: BankAccount): String =
        productCodeToAsset(account.productCode)

    /**
     * Matching is by exact string, and the first matching branch wins. For example, "C1017" gives
     * visa_infinite.png, while an unlisted code such as "C1018" falls through to defaultcard.png.
     * C8905 and C8995 map to a Visa image, which agrees with the logo chosen in cardNetworkIcon.
     */
    fun productCodeToAsset(productCode: String): String = when (productCode) {
        // Visa
        "C1001", "C1011", "C1081", "C1082", "C1101", "C1111", "C1181", "C1182" -> "cards/bml/visa_debit_generic.png"
        "C1009", "C1019", "C1085", "C1086", "C1109", "C1119", "C1185", "C1186" -> "cards/bml/visa_platinum.png"
        "C1003", "C1013", "C1083", "C1084", "C1103", "C1113", "C1183", "C1184" -> "cards/bml/visa_gold.png"
        "C1017" -> "cards/bml/visa_infinite.png"
        "C1005", "C1006", "C1030", "C1089" -> "cards/bml/visa_debit_islamic.png"
        "C1020", "C1021" -> "cards/bml/visa_debit_platinum.png"
        "C1007", "C1027", "C1077", "C1097", "C1107", "C1177", "C1197" -> "cards/bml/visa_debit.png"
        "C1033", "C1090", "C1130", "C1133" -> "cards/bml/visa_corporate.png"
        "C1040", "C1041", "C1047", "C1048", "C1050", "C1051", "C1087", "C1088",
        "C1140", "C1141", "C1147", "C1148", "C1150", "C1151", "C1187", "C1188" -> "cards/bml/visa_student_black.png"

        // Mastercard in the C1 range
        "C1059", "C1062", "C1070", "C1072", "C1159", "C1162" -> "cards/bml/master_prepaid_business.png"
        "C1061", "C1063", "C1071", "C1073", "C1161", "C1163" -> "cards/bml/master.png"

        // Amex
        "C3001", "C3011", "C3031", "C3050", "C3051" -> "cards/bml/amex_credit_green.png"
        "C3009", "C3019", "C3029", "C3088", "C3099", "C3188" -> "cards/bml/amex_credit_gold.png"
        "C3007", "C3017", "C3077", "C3095", "C3097", "C3177" -> "cards/bml/amex_debit_green.png"
        "C3003", "C3013", "C3023", "C3033", "C3052", "C3053" -> "cards/bml/amex_debit_gold.png"
        "C3005", "C3015", "C3054", "C3055" -> "cards/bml/amex_platinum.png"

        // C8 range
        "C8901", "C8980", "C8981", "C8991" -> "cards/bml/master_passport.png"
        "C8902", "C8907", "C8909", "C8912", "C8982", "C8983", "C8992", "C8996", "C8997" -> "cards/bml/master_islamic.png"
        "C8925", "C8926" -> "cards/bml/visa_student_blue.png"
        "C8905", "C8995" -> "cards/bml/visa_credit.png"
        "C8020", "C8022" -> "cards/bml/master_gold.png"
        "C8101" -> "cards/bml/master_masveriyaa.png"
        "C8102" -> "cards/bml/master_odiveriyaa.png"
        "C8005", "C8008", "C8205" -> "cards/bml/master_prepaid_travel.png"
        "C8001", "C8009", "C8201" -> "cards/bml/master_prepaid.png"
        "C8030" -> "cards/bml/master_business_debit.png"
        "C8040", "C8044" -> "cards/bml/master_world.png"
        "C8010", "C8011", "C8033" -> "cards/bml/master_platinum.png"

        else -> "cards/bml/defaultcard.png"
    }
}
