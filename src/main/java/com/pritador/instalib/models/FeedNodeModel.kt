package com.pritador.instalib.models

import java.io.Serializable

/** A post or story as the screens show it. */
class FeedNodeModel : Serializable {
    var shortcode: String? = null
    var sourceUrl: String? = null
    var __typename: String? = null
    var id: String? = null
    var video: Boolean = false
    var thumbnailUrl: String? = null
    var userId: Long? = null
    var userName: String? = null
    var userProfilePicture: String? = null
    var fullName: String? = null
    var caption: String? = null
}

/** One page of a user's posts. */
class FeedModel(
    var feedItems: ArrayList<FeedNodeModel>? = null,
    var endCursor: String? = null,
    var hasNextPage: Boolean? = null
)
