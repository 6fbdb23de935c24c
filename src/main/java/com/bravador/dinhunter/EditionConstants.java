/*
 * Edition-wide constants: native library name, photo directory, the two supply pack SKUs, service
 * key strings and two boolean switches read by other code.
 */
package com.bravador.dinhunter;

public interface EditionConstants {
     String APPODEAL_KEY = "YOUR_APPODEAL_KEY";
     String GAME_LIB_NAME = "dinHunter";
     String PHOTOS_DIR = "/Carnivores-DinHunter/";
     String PLAYFAB_SECRET_KEY = "YOUR_PLAYFAB_SECRET_KEY";
     String PLAYFAB_TITLE_ID = "YOUR_PLAYFAB_TITLE_ID";
     String SMALL_PACK_SKU = "com.bravador.dinhunterhd.small_supply_pack";
     String LARGE_PACK_SKU = "com.bravador.dinhunterhd.large_supply_pack";
     boolean HD_MODE = true;

     boolean AMAZON = false;
}
