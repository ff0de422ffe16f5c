package com.draratro.playnow.android.billing;

/**
 * Whether the server lets a new order be created for an item.
 */
enum OrderCreationState {
    CANNOT_CREATE_ORDER,
    CAN_CREATE_NORMAL_ORDER,
    ALREADY_CREATED_ORDER
}
