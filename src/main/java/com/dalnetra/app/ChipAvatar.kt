package com.dalnetra.app

/**
 * Avatar style for a chip: a photo, a name-initial disc, or a generic guest icon.
 */
enum class ChipAvatar { PHOTO, INITIAL, GUEST }
