package sh.sar.basedbank.ui.home.transfer

/** FahiPay services, each with its own label and the label shown for the destination. */
enum class FahipayService(val label: String, val destinationLabel: String) {
    /**
     * Label and destinationLabel are display text; constant names identify the service.
     */
    RAASTAS("Raastas", "Ooredoo · Raastas"),
    OOREDOO_BILL("Ooredoo Bill Pay", "Ooredoo · Bill Pay"),
    DHIRAAGU_RELOAD("Dhiraagu Reload", "Dhiraagu · Reload"),
    DHIRAAGU_BILL("Dhiraagu Bill Pay", "Dhiraagu · Bill Pay"),
}
