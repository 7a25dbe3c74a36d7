package com.galvolin.followersinsight

typealias ViewIds = R.id
