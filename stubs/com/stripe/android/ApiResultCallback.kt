// Stand-in for Stripe Android (billing service): the callback that receives a payment result.
package com.stripe.android

interface ApiResultCallback<in ResultType> {
    fun onSuccess(result: ResultType)

    fun onError(e: Exception)
}
