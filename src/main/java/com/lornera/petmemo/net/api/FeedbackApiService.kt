package com.lornera.petmemo.net.api

import retrofit2.http.Body
import retrofit2.http.POST

interface FeedbackApiService {
    @POST("api/v2/feedback")
    suspend fun submitFeedback(@Body req: FeedbackRequest): ApiResponse<FeedbackReceipt>
}
