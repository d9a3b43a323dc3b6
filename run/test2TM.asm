; Two threads sharing memory: main writes 1..4 into words 0..3; a thread
; on a nearby node reads them and writes their doubles into words 4..7;
; main then prints all 8 words: 1 2 3 4 2 4 6 8.
main:   movecl 8,q1
        allocate q1,q2       ; q2 = shared segment
        mms q10,q11
        move @q2,q10
        movecl 0,q3
fill:   move @q3,q10         ; word i = i+1
        addc @q3,1,q11
        addc q3,1,q3
        sltc @q3,4,q4
        brnz q4,fill
        consume q3
        msync
        movecc 1,q5
        spawnc q5,second,q6  ; second thread, on a node nearby
        movecl 5,q7
        mapq q20,q7,q6       ; q20 -> its q5
        move @q2,q20
        procid q8
        move q8,q20
        consume q9           ; wait for it
        mml q12,q13
        move @q2,q12
        movecl 0,q3
show:   move @q3,q12
        printq q13
        addc q3,1,q3
        sltc @q3,8,q4
        brnz q4,show
        halt
second: move q5,q1           ; shared segment
        move q5,q2           ; main
        procid q3
        printq q3            ; where it runs
        mml q10,q11
        mms q12,q13
        move @q1,q10
        move @q1,q12
        movecl 0,q4
copy:   move @q4,q10         ; word i+4 = 2 * word i
        addc @q4,4,q12
        mulc q11,2,q13
        addc q4,1,q4
        sltc @q4,4,q5
        brnz q5,copy
        msync
        movecl 9,q6
        mapq q20,q6,q2
        movecl 1,q20         ; done -> main's q9
        halt
