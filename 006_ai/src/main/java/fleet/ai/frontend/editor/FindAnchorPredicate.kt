package fleet.ai.frontend.editor

internal val FindAnchorPredicate: (LineDistance) -> Boolean =
  {
    it.distance < 0.5 && it.line.isNotBlank() // a find anchor must be a line with content
  }
