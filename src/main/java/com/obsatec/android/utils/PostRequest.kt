package com.obsatec.android.utils

import android.content.Context

/**
 * A POST request to the catalog server whose body is the JSON text given to setRequest; see
 * HttpRequest.
 */
class PostRequest(context: Context?) : HttpRequest<PostRequest>(context, "POST") {

    fun setRequest(request: String?): PostRequest {
        body = request
        return self
    }
}
