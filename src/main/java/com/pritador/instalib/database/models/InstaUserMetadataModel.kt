/*
 * Plain holder of a user's id, user name, full name and picture URL.
 */
package com.pritador.instalib.database.models

class InstaUserMetadataModel(
    var userId: Long? = null,
    var userName: String? = null,
    var fullName: String? = null,
    var profilePictureUrl: String? = null
)
