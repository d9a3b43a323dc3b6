; Simple memory migration: 4 words written on this node's memory, the
; segment migrated to memory node 13, word 3 rewritten, all read back
; through the same capability (the old node forwards).
main:   movecl 4,q1
        allocate q1,q2       ; q2 = segment on memory node 1
        mms q10,q11
        move @q2,q10
        movecl 0,q10
        movecl 11,q11
        movecl 1,q10
        movecl 22,q11
        movecl 2,q10
        movecl 33,q11
        movecl 3,q10
        movecl 44,q11
        msync
        movecl 13,q3
        migrate @q2,q3       ; segment -> memory node 13
        movecl 400,q6
wait:   subc q6,1,q6         ; let the migration finish
        brnz @q6,wait
        movecl 3,q10
        movecl 55,q11
        msync
        mml q12,q13
        move @q2,q12
        movecl 0,q4
loop:   move @q4,q12
        printq q13           ; 11, 22, 33, 55
        addc q4,1,q4
        sltc @q4,4,q5
        brnz q5,loop
        prints "memory read back after migration"
        halt
