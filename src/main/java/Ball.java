/**
 * Bouncing ball that moves diagonally. Type 1 travels through free cells (0); any other type
 * travels through filled cells (1).
 */
final class Ball {
   private final b game;
   int x;
   int y;
   int dx;
   int dy;
   int type;



   public Ball(b game, int type) {
      this.game = game;
      int cellType;

      this.type = type;

      // Type 1 lives on free cells; every other type lives on filled cells.
      if (this.type == 1) cellType = 0;
      else cellType = 1;

      // ищем клетку, у которой она сама и все диагональные соседи нужного типа
      do {
         // Keeps x in 1..boardWidth-2, so x-1 and x+1 stay inside the array. With width 50: the
         // remainder is -47..47, abs gives 0..47, and +1 gives 1..48.
         x = (int) Math.abs(b._abSexyCutset(game).random.nextInt() % (b._abSexyCutset(game).boardWidth - 2)) + 1;
         y = (int) Math.abs(b._abSexyCutset(game).random.nextInt() % (b._abSexyCutset(game).boardHeight - 2)) + 1;
      } while (
         b._abSexyCutset(game).board[x][y] != cellType ||
         b._abSexyCutset(game).board[x + 1][y + 1] != cellType ||
         b._abSexyCutset(game).board[x - 1][y + 1] != cellType ||
         b._abSexyCutset(game).board[x + 1][y - 1] != cellType ||
         b._abSexyCutset(game).board[x - 1][y - 1] != cellType
         );

      // Each of dx and dy is -1 or +1, so the ball always moves diagonally.
      dx = (Math.abs(b._abSexyCutset(game).random.nextInt() % 2)) * 2 - 1;
      dy = (Math.abs(b._abSexyCutset(game).random.nextInt() % 2)) * 2 - 1;
   }


   public final void move() {

      boolean bounced;

      int cellType;

      // 0 - свободная клетка, 1 - заполненная, 2 - хвост курсора (резерв)
      if (type == 1) cellType = 0;
      else cellType = 1;

      // x advances only when the diagonal target is passable; y always advances.
      if ((b._abSexyCutset(game).board[x + dx][y + dy] == cellType) ||
          (b._abSexyCutset(game).board[x + dx][y + dy] == 2 && type == 1)) {
         x += dx;
      }

      y += dy;


      //Если упали на мяч игрока, то слетают все куски резервирования
      if (x == b._abSexyCutset(game).endX && y == b._abSexyCutset(game).endY) {

         if(b._abSexyCutset(game).vibraOn) game._dvV();
         game._hvV();


         // Trail cells are cleared only in the band 4..size-5 on each axis.
         for (int i = 4; i < b._abSexyCutset(game).boardWidth - 4; i++) {
            for (int j = 4; j < b._abSexyCutset(game).boardHeight - 4; j++) {
               if (b._abSexyCutset(game).board[i][j] == 2) b._abSexyCutset(game).board[i][j] = 0;
            }
         }

         game._cvV();
         game._bvV();

         game.m_aZ = true;
      }


      //наткнулись на хвост бегающего курсора
      if ((type == 1) && (b._abSexyCutset(game).board[x][y] == 2)) {

         if(b._abSexyCutset(game).vibraOn) game._dvV();
         game._hvV();

         //сначала восстанавливаем позицию
         x -= dx;
         y -= dy;

         for (int i = 4; i < b._abSexyCutset(game).boardWidth - 4; i++) {
            for (int j = 4; j < b._abSexyCutset(game).boardHeight - 4; j++) {
               if (b._abSexyCutset(game).board[i][j] == 2) b._abSexyCutset(game).board[i][j] = 0;
            }
         }

         game._cvV();
         game._bvV();

         game.m_aZ = true;
      }

      bounced = false;

      //проверка двигающегося сейчас мяча на преодоление границ поля

      if (x == 0 || x == b._abSexyCutset(game).boardWidth - 1) {
         dx = -dx;
         bounced = true;
      }
      if (y == 0 || y == b._abSexyCutset(game).boardHeight - 1) {
         dy = -dy;
         bounced = true;
      }

      if (!bounced) { //нет пересечения с границей

         if (b._abSexyCutset(game).board[x + dx][y + dy] == cellType ||
             b._abSexyCutset(game).board[x + dx][y + dy] == 2) {
            //расслабились,путь свободен

            if (type == 2 && b._abSexyCutset(game).board[x + dx][y + dy] == 2) {
               dx = -dx;
               dy = -dy;
            }

         }
         else {

            //обе боковые клетки одинаковы - разворот назад по диагонали
            if (b._abSexyCutset(game).board[x + dx][y] == b._abSexyCutset(game).board[x][y + dy]) {
               dx = -dx;
               dy = -dy;
               bounced = true;
            }

            //отбиваем мяч
            if (!bounced) {

               //клетки по обе стороны от диагонального шага заняты, а клетка со встречным dy свободна
               if (b._abSexyCutset(game).board[x + dx - 1][y + dy] != cellType && b._abSexyCutset(game).board[x + dx + 1][y + dy] != cellType
                   && b._abSexyCutset(game).board[x + dx][y - dy] == cellType) {
                  dy = -dy;
                  bounced = true;
               }

               if (!bounced && b._abSexyCutset(game).board[x + dx][y + dy - 1] != cellType && b._abSexyCutset(game).board[x + dx][y + dy + 1] != cellType
                   && b._abSexyCutset(game).board[x - dx][y + dy] == cellType) {
                  dx = -dx;
                  bounced = true;
               }

               if (!bounced && b._abSexyCutset(game).board[x + dx + dx][y + dy] != cellType && b._abSexyCutset(game).board[x - dx][y + dy] == cellType) {
                  dx = -dx;
                  bounced = true;
               }

               if (!bounced && b._abSexyCutset(game).board[x + dx][y + dy + dy] != cellType && b._abSexyCutset(game).board[x + dx][y - dy] == cellType) {
                  dy = -dy;
                  bounced = true;
               }

               // Fallback order: flip dx if the horizontal neighbour is blocked, otherwise flip dy
               // if the vertical one is, otherwise reverse both.
               if (!bounced) { // отражение по одной из осей или разворот назад
                  if (b._abSexyCutset(game).board[x + dx][y] != cellType) {
                     dx = -dx;
                     bounced = true;
                  }
                  if (!bounced) if (b._abSexyCutset(game).board[x][y + dy] != cellType) {
                     dy = -dy;
                     bounced = true;
                  }

                  if (!bounced) {
                     dx = -dx;
                     dy = -dy;
                  }

               }
            }

         }

      }

   }


}
