/*
 * Declares a class with no members, so an instance carries no data.
 */
package com.galvolin.followersinsight.events

class ItemPurchasedEvent
