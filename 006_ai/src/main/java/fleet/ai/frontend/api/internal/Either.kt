package fleet.ai.frontend.api.internal

/**
 * Private at top level, so visible only inside this file.
 */
private sealed interface Either<out LeftType, out RightType> {
  data class Left<LeftType>(val value: LeftType) : Either<LeftType, Nothing>
  data class Right<RightType>(val value: RightType) : Either<Nothing, RightType>
}
