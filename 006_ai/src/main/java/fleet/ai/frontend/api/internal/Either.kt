package fleet.ai.frontend.api.internal

/**
 * Internal to the module: a prompt or a task, as the protocol takes either.
 */
internal sealed interface Either<out LeftType, out RightType> {
  data class Left<LeftType>(val value: LeftType) : Either<LeftType, Nothing>
  data class Right<RightType>(val value: RightType) : Either<Nothing, RightType>
}
