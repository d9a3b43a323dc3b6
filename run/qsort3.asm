; Quicksort (single threaded): v = 5 2 7 1 8 3 6 4 in memory, sorted in place, printed (1..8)
; variables are kept one value per queue: written with @qN (overwrite), read with @qN (copy)
main:   allocatec 8,q1          ; 8-word segment -> q1
        mms q2,q3               ; stores: address -> q2, data -> q3
        mml q4,q5               ; loads: address -> q4, data <- q5
        move @q1,q2
        move @q1,q4
        movecl 0,q2
        movecl 5,q3
        movecl 1,q2
        movecl 2,q3
        movecl 2,q2
        movecl 7,q3
        movecl 3,q2
        movecl 1,q3
        movecl 4,q2
        movecl 8,q3
        movecl 5,q2
        movecl 3,q3
        movecl 6,q2
        movecl 6,q3
        movecl 7,q2
        movecl 4,q3
        msync
        movecl 0,q20            ; work list of (lo,hi) ranges
        movecl 7,q20
        movecl 1,@q21           ; ranges in the list
next:   move q20,@q10           ; lo
        move q20,@q11           ; hi
        subc @q21,1,@q21
        move @q11,q4
        move q5,@q12            ; pivot = v[hi]
        move @q10,@q13          ; i = lo
        move @q10,@q14          ; j = lo
part:   slt @q14,@q11,q16       ; while j < hi
        brz q16,pdone
        move @q14,q4
        move q5,@q15            ; v[j]
        slt @q15,@q12,q16
        brz q16,pnext
        move @q13,q4            ; v[j] < pivot: swap v[i], v[j]; i++
        move q5,@q17
        move @q13,q2
        move @q15,q3
        move @q14,q2
        move @q17,q3
        msync
        addc @q13,1,@q13
pnext:  addc @q14,1,@q14
        br part
pdone:  move @q13,q4            ; swap v[i], v[hi]
        move q5,@q17
        move @q13,q2
        move @q12,q3
        move @q11,q2
        move @q17,q3
        msync
        subc @q13,1,@q17        ; push (lo, i-1) if lo < i-1
        slt @q10,@q17,q16
        brz q16,right
        move @q10,q20
        move @q17,q20
        addc @q21,1,@q21
right:  addc @q13,1,@q17        ; push (i+1, hi) if i+1 < hi
        slt @q17,@q11,q16
        brz q16,more
        move @q17,q20
        move @q11,q20
        addc @q21,1,@q21
more:   brnz @q21,next
        prints "sorted:"
        movecl 0,@q6
show:   move @q6,q4
        printq q5
        addc @q6,1,@q6
        sltc @q6,8,q7
        brnz q7,show
        prints "qsort done"
        halt
