package com.pritador.instalib.models.queryhashmodels

// Answers of Instagram's GraphQL queries; instalib reads none of their fields.

class FollowersResponseModel

class FollowingListResponseModel

class MediaCommentsQueryHashResponseModel

class MediaLikersQueryHashResponseModel

class MediaListResponseModel
