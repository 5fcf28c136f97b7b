/*
 * Lays cards out on a grid whose cell is one eighteenth of the pixel width. The dp width picks how
 * many cells wide a normal card is, and every other size is a truncated multiple or fraction of
 * that count, turned into pixels by the cell size. The margin is added to or taken from the wide
 * composite cards so they account for gutters.
 */
package com.zaltavik.shared.mobile.screen

class DimensStrategy {

    data class Result(
        val normalCard: ViewSize,
        val compactCard: ViewSize,
        val squareCard: ViewSize,
        val verticalCard: ViewSize,
        val horizontalCard: ViewSize,
        val fullHorizontalCard: ViewSize,
        val wildCard: ViewSize,
        val smallFullHorizontal: ViewSize,
        val wildFullHorizontalCard: ViewSize,
        val illustrationCard: ViewSize
    )

    fun calculate(widthDp: Float, widthPx: Int, margePx: Int): Result {
        /**
         * Integer division; for example a 1080px width gives 60px cells.
         */
        val cellSize = widthPx / 18
        /**
         * Below 300dp the divisor is 1, giving 17 cells; it grows by one per 200dp, so 360dp gives
         * 17 / 2 = 8. Widths of at least zero never make the divisor zero.
         */
        val minCardWidth = 17 / (((widthDp - 100) / 200).toInt() + 1)
        /**
         * Truncated before scaling, so heights stay whole cells: 8 * 1.4 gives 11.
         */
        val cardBaseHeight = (minCardWidth.toDouble() * 1.4).toInt()
        val cardBaseHeightSquare = cardBaseHeight / 2
        val cardBaseWidth = minCardWidth * 2
        // height of a horizontal card, in cells
        val cardSmallHeight = (minCardWidth.toDouble() * 0.6).toInt()
        /**
         * Truncated to whole cells first: 8 * 0.66 gives 5 cells, or 300px with 60px cells.
         */
        val smallHorizontalWidth = (minCardWidth.toDouble() * 0.66).toInt() * cellSize
        val normalSize = ViewSize(cellSize * minCardWidth, cellSize * cardBaseHeight)
        val compactSize = ViewSize(smallHorizontalWidth, (cardBaseHeight.toDouble() * 0.8).toInt() * cellSize)
        val squareSize = ViewSize(cellSize * cardBaseHeight, cellSize * cardBaseHeight)

        /**
         * Two card widths less one card height: (16 - 11) * 60 gives 300px.
         */
        val verticalCardWidth = cellSize * (cardBaseWidth - cardBaseHeight)
        val verticalCardHeight = cellSize * cardBaseHeight
        val verticalCard = ViewSize(verticalCardWidth, verticalCardHeight)

        val horizontalCardWidth = cellSize * minCardWidth
        val horizontalCardHeight = cellSize * cardSmallHeight
        val horizontalCard = ViewSize(horizontalCardWidth, horizontalCardHeight)

        // responsive dimen fullHorizontalCard
        val fullHorizontalWidth = (cardBaseWidth * cellSize) + margePx
        /**
         * With 60px cells and a 24px margin: 984px wide and 7 * 60 - 24 = 396px high.
         */
        val fullHorizontalHeight = (cellSize * (cardBaseHeight - cardSmallHeight)) - margePx
        val fullHorizontalSize = ViewSize(fullHorizontalWidth, fullHorizontalHeight)

        // responsive dimen wildCard
        val responsiveWildCardWidth = (cellSize * cardBaseWidth) + margePx
        /**
         * Base plus horizontal height, 15 * 60 + 24 = 924px in the same example.
         */
        val responsiveWildCardHeight = (cellSize * (cardBaseHeight + cardSmallHeight)) + margePx
        val wildCardSize = ViewSize(responsiveWildCardWidth, responsiveWildCardHeight)

        // responsive dimen illustrationCard
        val responsiveIllustrationCardHeight = (cellSize * (cardBaseHeight.toDouble() * 0.6).toInt()) - margePx
        val illustrationCardSize = ViewSize(smallHorizontalWidth, responsiveIllustrationCardHeight)

        return Result(
            normalCard = normalSize,
            compactCard = compactSize,
            squareCard = squareSize,
            verticalCard = verticalCard,
            horizontalCard = horizontalCard,
            fullHorizontalCard = fullHorizontalSize,
            wildCard = wildCardSize,
            smallFullHorizontal = ViewSize(fullHorizontalWidth, (cellSize * cardBaseHeightSquare) - margePx),
            illustrationCard = illustrationCardSize,
            wildFullHorizontalCard = ViewSize(fullHorizontalWidth, wildCardSize.heightPx)

        )
    }
}
