// Stand-in for the maker's et_kutils library, which is not available: the result of a server call.
package cz.jalmevel.et_kutils.network.api

sealed class ApiResponse<T>

class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

class ApiErrorResponse<T>(val errorMessage: String) : ApiResponse<T>()
