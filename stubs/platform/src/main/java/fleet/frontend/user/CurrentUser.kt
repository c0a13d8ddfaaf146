// Stand-in for the host's current user: the local user, made when first asked for.
package fleet.frontend.user

import fleet.common.user.UserEntity
import fleet.kernel.changeBlocking
import fleet.kernel.shared

fun currentUser(): UserEntity =
  UserEntity.all().firstOrNull() ?: changeBlocking { shared { new(UserEntity) { it[UserEntity.nameAttr] = System.getProperty("user.name") ?: "user" } } }
