package jalrinor.iaplibrary;

public final class R
{
    private R() {}

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static final class string
    {

        public static final int app_name = 2131492895;

        private string() {}
    }
}
