/*
 * Turns a notification's package, title and text into a Result holding an amount, an in/out flag,
 * a merchant name and a category, or null when it should not be recorded. parse joins title and
 * text, unifies currency signs, full-width characters and odd spaces, then drops blocked packages
 * and rejection words. findAmount picks the first amount not preceded by a balance or limit word.
 * A payment word must then appear anywhere in the text for finance-app packages, but within a
 * window around the amount for all others. The name comes from cleaning the text after the amount,
 * and categoryOf maps it through keyword lists.
 */
package com.dallanix.shbudget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 카드 승인 알림 문장에서 결제정보를 뽑아냄.
 *
 * 핵심 원칙:
 *  1) 차단 패키지이거나 반려 단어가 있는 알림은 기록 안 함(파싱 null).
 *  2) 금융/카드 앱 또는 결제 문맥이 있는 메시지에서만 금액을 찾음.
 *  3) 이름을 자를 때 금액·날짜·문구를 제거하고, 금융 앱이 아니면 결제 단어 근처의 금액만 허용.
 */
public final class PaymentParser {

    /**
     * Immutable outcome of parse. kind() turns the income flag into "in" or "out", which signature
     * and toString both use.
     */
    public static final class Result {
        public final long amount;
        public final boolean income;
        public final String name;
        public final String category;

        Result(long amount, boolean income, String name, String category) {
            this.amount = amount;
            this.income = income;
            this.name = name;
            this.category = category;
        }

        public String kind() { return income ? "in" : "out"; }

        @Override public String toString() {
            return kind() + " " + amount + " " + name + " [" + category + "]";
        }
    }

    // 취소·거절·실패 등 결제가 이뤄지지 않은 알림이면 버리는 단어
    private static final String[] REJECT = {
            "취소", "거절", "실패", "미승인", "한도초과", "잔액부족",
            "비밀번호", "오류",
    };

    // 결제/입출금/승인 문맥 단어(금액과 가까이 있어야 함)
    private static final String[] PAYWORD = {
            "승인","결제","출금","입금","이체","송금","충전","환불","캐시백",
            "납부","청구","자동이체","사용","구매","결재",
    };
    /**
     * Checked against the whole text, not just near the amount, so one such word anywhere (e.g.
     * "급여 입금 3,000,000원") marks the result as income, unless the text is a card approval (승인),
     * whose merchant name may hold such a word (충전소, 이자카야).
     */
    private static final String[] INCOME = {
            "입금","충전","환불","캐시백","이자","급여","월급","상여",
            "지원금","환급","받음","수취","입금완료",
    };

    // 파싱하지 않을 패키지: 메신저·시스템·런처·자사 앱
    private static final String[] BLOCK_PKG = {
            "com.kakao.talk","com.google.android.apps.messaging",
            "com.samsung.android.messaging","com.android.mms",
            "com.android.systemui","com.dallanix.",
            "com.sec.android.app.launcher",
    };

    // 금융/카드 패키지 접두사 허용 목록
    private static final String[] FINANCE_PKG = {
            "com.shinhancard","com.kbcard","com.samsungcard","com.hyundaicard",
            "com.lottemembers","com.lottecard","com.bccard","com.hanaskcard",
            "com.wooricard","com.nhcard",
            "com.kbstar.kbbank","com.shinhan.sbanking","com.wooribank",
            "com.hanabank","com.keb.hana","com.nhbank","com.ibk","com.kakaobank",
            "viva.republica.toss","com.toss","com.naverfin","com.kakaopay",
            "com.ssg","com.konacard","com.hana.","com.citibank","com.scbank",
            "com.epostbank","com.kbank","com.finhub",
    };

    // 금액 바로 앞에 오면 "금액이 아닌 것"(잔액·한도 등)
    private static final String[] NOT_AMOUNT_BEFORE = {
            "잔액","누적","잔여","한도","포인트","적립","할인","남은","잔여한도",
    };

    // 이름에서 빠져야 하는 잡음(카드사·매체명·상태어·결제수단)
    private static final String[] NAME_NOISE = {
            "신한카드","신한",
            "KB국민카드","국민카드","KB카드",
            "삼성카드","현대카드","롯데카드",
            "우리카드","하나카드","NH농협카드","농협카드","BC카드","IBK카드","기업카드",
            "카카오뱅크","카카오페이","네이버페이","토스뱅크","토스","케이뱅크",
            "우리은행","신한은행","국민은행","하나은행","농협은행","기업은행","수협",
            "카드","은행","체크","신용","일시불","할부",
            "승인","결제","출금","입금","완료","정상","자동이체","이체","송금","충전",
            "환불","캐시백","누적","잔액","포인트","사용","구매","납부","청구",
            "알림","안내","결재",
    };

    // 금액 후보(본문 쉼표 통일 후)
    private static final Pattern AMOUNT =
            Pattern.compile("([0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)\\s*원");

    // 괄호 속 숫자(보통 카드 끝 4자리) — 이름에서 제거
    private static final Pattern PAREN_NUM =
            Pattern.compile("[\\(\\[]\\s*[*0-9][*0-9\\-\\s/:.시분]{0,18}[\\)\\]]");

    // 날짜/시간 토큰
    private static final Pattern DATE_TOKEN =
            Pattern.compile("[0-9]{1,2}\\s*[/월]\\s*[0-9]{1,2}\\s*일?|[0-9]{1,2}:[0-9]{2}(?::[0-9]{2})?|[0-9]{2,4}년");

    /**
     * Holds only static members, so instances are never created.
     */
    private PaymentParser() {}

    /** 서명(패키지|종류|금액) */
    public static String signature(String pkg, Result r) {
        if (r == null) return "";
        // Joins package, kind and amount. For example, package "com.kbcard" with an outgoing 12500
        // gives "com.kbcard|out|12500". The name is left out, so two same-size payments from one
        // package produce equal signatures.
        return (pkg != null ? pkg : "") + "|" + r.kind() + "|" + r.amount;
    }

    public static Result parse(String pkg, String title, String text) {
        if (pkg == null) pkg = "";
        String combined = ((title == null) ? "" : title) + " " + ((text == null) ? "" : text);
        // "₩5,000" / "￦5,000" → "5,000 원" 으로 바꿔 금액·이름 처리를 통일
        combined = combined.replaceAll("[₩￦]\\s*([0-9][0-9,]*)", "$1 원");
        combined = normalize(combined);
        // combined always holds the joining space, so emptiness is tested after trimming.
        if (combined.trim().isEmpty()) return null;

        // 1) 차단 패키지/반려 단어 → 기록 안 함
        if (isBlocked(pkg) || containsAny(combined, REJECT)) return null;

        // 2) 금융/카드 앱 여부
        boolean finance = isFinance(pkg);

        // 3) 금액 찾기 (잔액·한도 등 제외)
        Amount amt = findAmount(combined);
        if (amt == null) return null;

        // 4) 결제 문맥 검증: 금융앱이면 어디서든 결제단어, 아니면 금액 근처에만
        if (finance) {
            if (!containsAny(combined, PAYWORD)) return null;
        } else {
            // For packages outside the finance list, the payment word must sit close to the chosen
            // amount, so a payment word far from the number does not qualify it.
            if (!nearPayword(combined, amt.start)) return null;
        }

        boolean income = !combined.contains("승인") && containsAny(combined, INCOME);
        String name = extractName(combined, amt, title);
        String category = categoryOf(name, income);
        return new Result(amt.value, income, name, category);
    }

    // ---- 금액 ----
    private static Amount findAmount(String text) {
        Matcher m = AMOUNT.matcher(text);
        while (m.find()) {
            String n = m.group(1).replace(",", "");
            long v;
            // A digit run too long for a long throws here, and that candidate is skipped so the
            // search moves on.
            try { v = Long.parseLong(n); } catch (NumberFormatException e) { continue; }
            // Accepts 1 up to 100,000,000,000. Zero or larger values fall through to the next
            // match.
            if (v < 1 || v > 100_000_000_000L) continue;
            // Only the first candidate passing every check is returned, so in "잔액 30,000원 결제
            // 5,000원" the balance is skipped and 5000 is chosen.
            if (isNotAmount(text, m.start())) continue;
            return new Amount(v, m.group(), m.start(), m.end());
        }
        return null;
    }

    private static boolean isNotAmount(String text, int start) {
        int a = Math.max(0, start - 6);
        // Looks at up to six characters before the match with spaces removed, so "잔액 30,000원" and
        // "잔액30,000원" are both seen as ending in 잔액.
        String before = text.substring(a, start).replace(" ", "");
        for (String w : NOT_AMOUNT_BEFORE) {
            if (before.endsWith(w)) return true;
        }
        return false;
    }

    // ---- 가맹점명 ----
    // 금액 뒤 텍스트를 기본으로, 비면 금액을 뺀 전체, 그래도 없으면 제목.
    private static String extractName(String text, Amount amt, String title) {
        // For example, "승인 12,500원 스타벅스 강남점" yields the tail " 스타벅스 강남점", which is cleaned to
        // "스타벅스 강남점".
        String after = cleanName(text.substring(Math.min(amt.end, text.length())));
        if (!after.isEmpty()) return after;
        // replace removes every copy of the matched amount text, not only the first.
        String whole = cleanName(text.replace(amt.text, " "));
        if (!whole.isEmpty()) return whole;
        String t = cleanName((title == null) ? "" : title);
        // Falls back to a fixed label so the name is never empty.
        return t.isEmpty() ? "카드 결제" : t;
    }

    // 이름을 깨끗이 다듬기: 금액/날짜/괄호번호/잡음어/기호 제거.
    private static String cleanName(String s) {
        if (s == null) s = "";
        s = AMOUNT.matcher(s).replaceAll(" ");     // 금액 제거(가장 중요)
        s = PAREN_NUM.matcher(s).replaceAll(" ");  // (5545) 등
        s = DATE_TOKEN.matcher(s).replaceAll(" "); // 날짜/시간
        // Replacement follows array order, so longer brand names like "KB국민카드" must stay ahead of
        // "카드". Otherwise "KB국민" would be left behind.
        for (String w : NAME_NOISE) {
            s = s.replace(w, " ");
        }
        s = s.replaceAll("[*#]+", " ")
                .replaceAll("[-–—·•|:>»«\\[\\](){}<>~^_=+@$%&\"'`,.;!?]", " ")
                .replaceAll("\\s+", " ").trim();
        // 1글자·순수숫자 토큰 제거
        StringBuilder sb = new StringBuilder();
        for (String t : s.split(" ")) {
            // Single-character tokens and pure digit runs are dropped, e.g. "스타벅스 a 1234" becomes
            // "스타벅스".
            if (t.length() < 2) continue;
            if (t.matches("[0-9,]+")) continue; // 남은 숫자 덩어리 제거
            if (sb.length() > 0) sb.append(' ');
            sb.append(t);
        }
        String out = sb.toString().trim();
        // Names are capped at 40 characters and trimmed again in case the cut lands on a space.
        if (out.length() > 40) out = out.substring(0, 40).trim();
        return out;
    }

    // ---- 카테고리 ----
    private static final String[][] CATS = {
            {"카페", "스타벅스|커피|카페|투썸|이디야|메가엠지씨|메가커피|빽다방|파스쿠찌|할리스|폴바셋|공차|던킨|배스킨|설빙|juice|쥬스"},
            {"마트", "마트|이마트|홈플러스|하나로|코스트코|노브랜드|킴스클럽|편의점|씨유|CU|GS25|세븐일레븐|이마트에브리데이|롯데마트|메가마트"},
            {"식비", "식당|김밥|분식|치킨|피자|버거|맥도날드|롯데리아|국밥|백반|반점|초밥|삼겹|고깃|떡볶이|배달|배민|요기요|쿠팡이츠|봉평|한식|중식|일식|뷔페|명가|식품|빵집|봉어빵|붕어빵|베이커리|제과"},
            {"교통", "지하철|버스|택시|카카오T|주유|칼텍스|S-OIL|에쓰오일|하이패스|코레일|티머니|공항철도|KTX|주차|충전소|오일|렌터카|고속도로"},
            {"생활", "통신|SKT|KT|LGU|유플러스|전기|가스|수도|관리비|넷플릭스|유튜브|구독|보험|정수기|렌탈|CJ대한통운|우체국|세탁|미용|이발"},
            {"쇼핑", "쿠팡|11번가|지마켓|G마켓|옥션|네이버쇼핑|무신사|다이소|올리브영|이케아|유니클로|백화점|아울렛|SSG|홈쇼핑|스토어|몰"},
            {"의료", "병원|의원|약국|치과|한의원|클리닉|보건소|메디|의료|건강|검진|안경"},
            {"교육", "학원|문구|서점|교재|인강|에듀|도서|학교|급식|교보|영어|수학|독서실"},
            {"급여", "급여|월급|임금|상여|수당|지원금|환급|이자|배당|연금"},
    };

    /**
     * CATS rows are tried in order and the first match wins, so "CU 커피" becomes 카페 because that
     * row precedes 마트. Matching is case-sensitive. Spending never takes the income row 급여. With
     * no match, income results become 급여 and others 기타.
     */
    static String categoryOf(String name, boolean income) {
        if (name == null) name = "";
        for (String[] c : CATS) {
            if (!income && "급여".equals(c[0])) continue;
            // matches requires the whole string to match, hence the surrounding ".*".
            if (name.matches(".*(" + c[1] + ").*")) return c[0];
        }
        return income ? "급여" : "기타";
    }

    // ---- 공통 도우미 ----
    private static String normalize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Full-width digits shift to ASCII, e.g. '１' becomes '1', so AMOUNT can find them.
            if (c >= '０' && c <= '９') c = (char) (c - '０' + '0');
            if (c == '￦' || c == '₩') c = '원';
            if (c == '：') c = ':';
            if (c == '，') c = ',';
            // Ideographic space, zero-width space and byte-order mark become plain spaces, so
            // invisible characters do not split words or amounts during matching.
            if (c == '\u3000' || c == '\u200b' || c == '\ufeff') c = ' ';
            sb.append(c);
        }
        return sb.toString();
    }

    private static boolean isBlocked(String pkg) {
        // Prefix match, so an entry ending in a dot covers every package under it.
        for (String p : BLOCK_PKG) { if (pkg.startsWith(p)) return true; }
        return false;
    }

    private static boolean isFinance(String pkg) {
        // Prefix test, so "com.hana." admits any package under that name, and "com.toss" admits
        // any name beginning with those letters.
        for (String p : FINANCE_PKG) { if (pkg.startsWith(p)) return true; }
        return false;
    }

    private static boolean containsAny(String hay, String[] needles) {
        for (String n : needles) { if (hay.contains(n)) return true; }
        return false;
    }

    /** 금액 앞 12자~뒤 24자 안에 결제 단어가 있으면 true */
    private static boolean nearPayword(String text, int amountStart) {
        // The window runs from 12 characters before the amount's start to 24 after it, clipped to
        // the text. For example, an amount at index 5 in a 100-character text checks indices 0 to
        // 28.
        int a = Math.max(0, amountStart - 12);
        int b = Math.min(text.length(), amountStart + 24);
        return containsAny(text.substring(a, b), PAYWORD);
    }

    /**
     * Holds the parsed value plus the matched text and its offsets. nearPayword uses the start
     * offset, and extractName uses the end offset and matched text to locate the name.
     */
    private static final class Amount {
        final long value; final String text; final int start; final int end;
        Amount(long v, String t, int s, int e) { value=v; text=t; start=s; end=e; }
    }
}
