package com.obsatec.android.utils

import android.content.Context

/**
 * A GET request to the catalog server: `GetRequest(context).setUrl(..).addPath(..).addParam(..)
 * .setRequestListener { body -> }.post()`; see HttpRequest.
 */
class GetRequest(context: Context?) : HttpRequest<GetRequest>(context, "GET")
