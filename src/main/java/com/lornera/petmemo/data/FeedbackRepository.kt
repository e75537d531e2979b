/*
 * Sends user feedback to the business API and returns the receipt or the failure, wrapped in a
 * BusinessResult by safeBusinessCall.
 */
package com.lornera.petmemo.data

import com.lornera.petmemo.net.api.FeedbackApiService
import com.lornera.petmemo.net.api.FeedbackReceipt
import com.lornera.petmemo.net.api.FeedbackRequest
import com.lornera.petmemo.net.base.BusinessRepository
import com.lornera.petmemo.net.base.BusinessResult
import com.lornera.petmemo.net.http.NetworkManager

class FeedbackRepository : BusinessRepository() {
    private val api = NetworkManager.createBusinessService(FeedbackApiService::class.java)
    /**
     * Suspends until the call finishes; the request is passed to the API as given.
     */
    suspend fun submit(req: FeedbackRequest): BusinessResult<FeedbackReceipt> = safeBusinessCall { api.submitFeedback(req) }
}
