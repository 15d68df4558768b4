/*
 * Immutable value holding one showTitle flag; equality, hashing and text all come from that flag
 * alone.
 */
package unnamed;

public final class BrowserOptions {

    public final boolean showTitle;

    public BrowserOptions(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public final boolean equals(Object o) {
        // An exact class check, not instanceof, so any object of another class compares unequal.
        if (o == null || !o.getClass().equals(BrowserOptions.class)) return false;
        if (this == o) return true;
        BrowserOptions other = (BrowserOptions) o;
        return EqualityHelper.equal(this.showTitle, other.showTitle);
    }

    @Override
    public final int hashCode() {
        return 31 * BrowserOptions.class.hashCode()
                + EqualityHelper.hash(this.showTitle);
    }

    @Override
    public final String toString() {
        return "BrowserOptions(showTitle=" + showTitle + ")";
    }
}
