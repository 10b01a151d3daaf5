/*
 * Defines the fixed list of audition zones and a helper that turns the app config into age-band
 * text.
 */
package com.evdeza.misskarnataka.data.model

/**
 * Each entry gives AuditionZone a city, a region label and a short code.
 */
val OfficialAuditionZones = listOf(AuditionZone("Bengaluru", "South/Central", "MK-BLR"), AuditionZone("Mysuru", "South", "MK-MYS"), AuditionZone("Mangaluru", "Coastal", "MK-MNG"), AuditionZone("Davanagere", "Central", "MK-DVG"), AuditionZone("Hubballi", "North-West", "MK-HBL"), AuditionZone("Kalaburagi", "North-East", "MK-KLB"))
/**
 * Falls back to "18–24" when the config is null.
 */
fun ageBandText(config: AppConfig?) = config?.getAgeBand() ?: "18–24"
