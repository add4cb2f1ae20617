/*
 * Plain JUnit tests, with no Robolectric, for PaymentParser.parse(package, title, text). Each
 * compares the result's string form, kind, amount, name and bracketed category, or expects null.
 */
package com.dallanix.shbudget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PaymentParserTest {
    private static void assertResult(String expected, PaymentParser.Result r) {
        // String.valueOf turns a null result into "null", so a missing result fails with a
        // readable message instead of throwing.
        assertEquals(expected, String.valueOf(r));
    }

    @Test
    public void expenseIncomeAndRejection() {
        // The running total after "누적" is ignored, and an unknown merchant falls into 기타.
        assertResult("out 45000 이마트 [마트]", PaymentParser.parse("com.kbcard", "KB국민카드",
            "KB국민카드1234승인 홍*동 45,000원 일시불 12/24 18:02 이마트 누적1,200,000원"));
        // A bank deposit is income, and the parenthesised company prefix is dropped from the name.
        assertResult("in 3000000 다날닉스 [급여]", PaymentParser.parse("com.kbstar.kbbank", "입금",
            "급여 입금 3,000,000원 (주)다날닉스 잔액 5,300,000원"));
        assertResult("out 52000 이자카야하루 [기타]", PaymentParser.parse("com.kbcard", "KB국민카드",
            "KB국민카드1234승인 홍*동 52,000원 일시불 12/24 21:02 이자카야하루"));
        // An approval followed by "거절" is a rejection and gives null.
        assertNull(PaymentParser.parse("com.shinhancard", "신한카드", "12,500원 스타벅스 승인 거절 한도초과"));
    }

    @Test
    public void amountSkipsBalanceAndReadsWonSignAndFullWidthDigits() {
        // The first amount belongs to "잔액", so it is skipped and 5,000 is taken.
        assertResult("out 5000 GS25 역삼점 [마트]", PaymentParser.parse("com.hyundaicard", "현대카드",
            "잔액 30,000원 결제 5,000원 GS25 역삼점"));
        assertResult("out 23000 쿠팡 [쇼핑]", PaymentParser.parse("com.example.shop", "주문", "결제 ₩23,000 쿠팡"));
        // Full-width digits ８,９００ are read as 8900.
        assertResult("out 8900 맥도날드 [식비]", PaymentParser.parse("com.wooricard", "우리카드",
            "우리카드 체크 ８,９００원 승인 맥도날드"));
    }

    @Test
    public void outsideFinanceAppsThePaymentWordMustBeNearTheAmount() {
        // From a non-finance package the payment word in the title is too far from the amount, so
        // nothing is returned.
        assertNull(PaymentParser.parse("com.example.shop", "결제 안내",
            "이번 주 행사 소식을 전해 드립니다 많은 관심 바랍니다 3,000원 쿠폰"));
        assertResult("out 3000 쿠폰 [기타]", PaymentParser.parse("com.shinhancard", "결제 안내",
            "이번 주 행사 소식을 전해 드립니다 많은 관심 바랍니다 3,000원 쿠폰"));
        // The package com.dallanix.shbudget gives null even with a payment word in the title.
        assertNull(PaymentParser.parse("com.dallanix.shbudget", "승인", "12,500원 스타벅스"));
    }
}
