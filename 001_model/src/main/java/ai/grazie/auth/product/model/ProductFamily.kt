package ai.grazie.auth.product.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProductFamily { IDE, ANY }
