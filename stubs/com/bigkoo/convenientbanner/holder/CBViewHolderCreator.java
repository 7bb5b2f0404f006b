// Stand-in for the convenient-banner library's CBViewHolderCreator: makes one page holder per page.
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<H> {
    H createHolder();
}
