// Stand-in for korlibs.time.Date (klock, not served here): a calendar date (year, month 1-12, day 1-31).
package korlibs.time

data class Date(val year: Int, val month1: Int, val day: Int)
