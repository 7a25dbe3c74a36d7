/*
 * Builds two Retrofit calls on absolute web URLs: a blended user search whose rank token is fixed,
 * and a profile lookup by username.
 */
package com.pritador.instalib.b;

import com.pritador.instalib.models.AnonymousUserInfoResponseModel;
import com.pritador.instalib.models.UserTopSearchResponseModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SearchApi {

    /**
     * Only the search text varies; a null query is dropped from the URL.
     */
    @GET("https://www.instagram.com/web/search/topsearch/?context=blended&rank_token=0.4030228165228227&include_reel=true")
    Call<UserTopSearchResponseModel> searchUsers(@Query("query") String query);

    @GET("https://www.instagram.com/{user_name}/?__a=1")
    Call<AnonymousUserInfoResponseModel> getUserInfo(@Path("user_name") String userName);
}
